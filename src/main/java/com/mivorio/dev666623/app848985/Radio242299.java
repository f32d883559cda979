/*
 * Shows a radio playlist in a RecyclerView and drives a bound AudioService by sending it start
 * intents for play, pause, stop, previous and next, while a bound AudioCacheService keeps track of
 * downloaded copies of tracks. The playlist is either built at once from resource arrays by
 * Playlist.PlaylistExpander or obtained from the Radio242299_PlaylistManager service, which loads,
 * expands or saves it and answers through local broadcasts handled by PlaylistManagerReceiver.
 * onStart binds both services and registers the receivers, and onStop undoes all of it.
 * AudioServiceReceiver keeps the buttons, title and time display in step with the player, but only
 * while isPlaybackActive holds, meaning the player's playlist matches this one. Ringtone-type
 * actions pass through a write-settings check and a storage permission request, with the pending
 * action parked in two fields until the result comes back. Track info is fetched in the background
 * behind progress dialog 3 and shown in dialog 2.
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

public class Radio242299
    extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Lowercased by getEventName to build the event name "radio_event".
     */
    private static final String GROUP_PREFIX = "Radio";
    private static boolean enabledByDefault = true;
    /**
     * One helper shared by every instance; isParentReachable delegates to it.
     */
    private static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();
    /**
     * Set by onToolbarSwatchReady only when a swatch colour arrives (not -1), and painted as the
     * music-controls background.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitleText, even when the title view could not be found. It is
     * saved across recreation, and the receivers compare it with the no_track string to tell
     * whether the player has already shown a real track.
     */
    private String statusText;
    /**
     * Set only in onServiceConnected and cleared only in onDestroy, so it stays set after an
     * unbind in onStop. Most paths still check it for null, because onStart binds asynchronously
     * and early callbacks run before it is set.
     */
    private AudioService audioService;
    /**
     * Null means not registered. onStart registers it once, and onStop unregisters it and sets it
     * back to null so the next onStart registers a fresh receiver.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * True once cacheConnection reports the service. Together with cacheStarting it decides
     * whether onStop must unbind.
     */
    private boolean cacheBound;
    /**
     * Holds the return value of bindService, so a bind that was refused leaves it false and onStop
     * does not try to unbind.
     */
    private boolean cacheStarting;
    /**
     * Bound cache service. When it is null, the context-menu cache actions fall back to starting
     * AudioCacheService with intents.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver localReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * A new task is created on every cache connection, because an AsyncTask runs only once. onStop
     * cancels it.
     */
    private RadioLoadTask radioLoadTask;
    /**
     * Layout inflated for dialog 2. onPrepareDialog fills it, and onSaveInstanceState reads the
     * scroll position of its ScrollView.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the description ScrollView. It is reset to 0 whenever new info is
     * gathered and restored after recreation.
     */
    int trackInfoScrollY;
    /**
     * trackInfoTitle through trackInfoDescription hold the contents of dialog 2. Each is saved
     * under its own key so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched for dialog 3. It is saved as "GettingTrackInfo", and a
     * non-null value on recreation counts as showing track info.
     */
    AudioItem pendingItem;
    /**
     * Running info task. It is cancelled when dialog 3 is cancelled and in onDestroy, and cleared
     * by each completion path.
     */
    MetadataTask activeTask;
    /**
     * Compared by isNewUrl. A live stream whose URI equals it skips the metadata request.
     */
    volatile String lastBadUrl;
    /**
     * Result of Playlist.needsExpansion. When true, the playlist goes through the manager service:
     * it is loaded in onCreate, saved in onStop and reloaded in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True on a fresh launch that did not come from a notification. It is cleared once first-track
     * auto-play has been decided, in updateTrackList or onServiceConnected, whichever runs with
     * both a playlist and a service.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity retains a non-configuration instance and cleared in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item. It stays null until onCreateOptionsMenu finds it, and while it is null
     * showRefreshAction can only record a pending request.
     */
    private MenuItem refreshItem;
    /**
     * True when the refresh progress should be shown but the menu item did not exist yet.
     * onCreateOptionsMenu replays it.
     */
    private boolean refreshVisible;
    /**
     * Decides whether the refresh item stays in the options menu. It is true only for playlists
     * that need expansion.
     */
    private boolean refreshNeeded;
    /**
     * True while dialog 2 should be on screen. Its OK button and cancel clear it. When it is true
     * during onCreate, the saved playlist is loaded with a max age of 0.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheHelper boundCacheTask;
    /**
     * seekBar through stopButton are looked up lazily with findViewById and cached. onStop drops
     * seekBar and trackTitleView so they are looked up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 until onCreate resolves it through ThemeColors. It names the app in share text when there
     * is nothing else to say.
     */
    int appLabelId = -1;
    /**
     * pendingPermRequest holds the action kind (1 to 3) and pendingPermArg the track index while a
     * permission or settings screen is outstanding. Both are -1 when nothing is pending.
     */
    private int pendingPermRequest = -1;
    private int pendingPermArg = -1;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single reused Toast, so a new message replaces the one on screen instead of queueing
     * behind it.
     */
    private Toast toast = null;
    /**
     * Mostly opaque white (alpha 0xdf). applyToolbarColors replaces it with a theme colour when
     * the toolbar theme provides one.
     */
    private int titleColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;
    /**
     * playerBound is true once the connection is up. playerStarting is true from the bind request
     * onward, so a second bindService is not issued before the callback arrives.
     */
    private boolean playerBound = false;
    private boolean playerStarting = false;
    /**
     * These flags control which context-menu entries are added and which actions are honoured.
     * Ringtone, notification and alarm start disabled; share starts enabled.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Decides whether the share action is shown on the toolbar or removed from the options menu.
     */
    private boolean shareVisible = true;
    /**
     * Flipped on every blinker tick to alternate the time view between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is being built on the main thread, so runnables posted to it run
     * on the UI thread. That lets background callbacks touch dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate; -1 if no display was available.
     */
    private int rotation = -1;
    /**
     * Track index from the "AutoPlayTrack" launch extra; -1 when none. It takes priority over the
     * first-track auto-play and is reset once used.
     */
    private int autoPlayIndex = -1;

    /**
     * Player connection. On connect it reconciles this activity's playlist with the player's and
     * runs any pending auto-play.
     */
    private ServiceConnection playerConnection =
        new ServiceConnection()
        {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service)
            {
                // The binder carries a reference to the service; get() may give null, which is why
                // later steps check audioService again.
                audioService = (AudioService)((ServiceBinder)service).service.get();
                playerBound = true;

                // Returns early unless the player's playlist matches this one, so a player busy
                // with another list leaves the controls untouched.
                refreshPlaybackUi();

                // Blink the time display if we're paused.

                if ((audioService != null) &&
                    isPlaybackActive() && (audioService.getState() == AudioService.PlaybackState.Paused))
                {
                    if (blinker != null)
                    {
                        blinker.start();
                    }
                }

                // Three outcomes. If the player holds a matching playlist, its instance is adopted
                // so the current index and state come from the player. If it holds none or an
                // empty one, ours is handed over. If it holds a different non-empty playlist,
                // nothing changes.
                if ((playlist != null) && (audioService != null))
                {
                    Playlist current = audioService.getPlaylist();

                    if ((current != null) && (current.size() != 0))
                    {
                        if (playlist.matches(current))
                        {
                            playlist = current;
                            // The same player type value 3 is written wherever a playlist is
                            // handed to the service.
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            // Point the list rows at the adopted instance so row highlighting
                            // follows the player's current track.
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                            if (adapter != null)
                            {
                                adapter.setPlaylist(current);
                            }
                        }
                    }
                    else
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }

                    // Pending auto-play runs here only when the playlist arrived before the
                    // binding did. Otherwise updateTrackList does it once the playlist is set. An
                    // explicit AutoPlayTrack index wins over the first-track default, and both are
                    // cleared so the other path does not play again. As in updateTrackList, a
                    // playing track or a paused track of this playlist is never interrupted.
                    boolean idle = audioService.isStopped() ||
                        (audioService.isPaused() && !isPlaybackActive());

                    // Example: launched with AutoPlayTrack 4 while the player is stopped, so track
                    // 4 plays. Both auto-play markers are then cleared, so updateTrackList cannot
                    // start track 0 afterwards.
                    if (autoPlayIndex >= 0)
                    {
                        if (idle)
                        {
                            playTrack(autoPlayIndex);
                        }

                        autoPlayIndex = -1;
                        autoPlayPending = false;
                        return;
                    }

                    // First-track auto-play for a fresh launch. It is skipped when the player is
                    // playing, or paused on this same playlist.
                    if (autoPlayPending)
                    {
                        if (idle)
                        {
                            playTrack(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName name)
            {
                // Only the flag is cleared. audioService keeps its reference, and onStop's unbind
                // no longer happens for this connection unless it binds again.
                playerBound = false;
            }
        };

    private ServiceConnection cacheConnection =
            new ServiceConnection()
            {
                // Once connected, configures the cache files and starts the reconciliation task.
                // The task needs audioCacheService to be set, so it must start after the
                // assignment.
                @Override
                public final void onServiceConnected(ComponentName name, IBinder service)
                {
                    audioCacheService = (AudioCacheService)((ServiceBinder)service).service.get();
                    cacheBound = true;

                    audioCacheService.setCurrentFile("audio_cache.dat");
                    audioCacheService.prefetchCache("Radio242299_cache.dat");
                    radioLoadTask = new RadioLoadTask();
                    radioLoadTask.activity = Radio242299.this;
                    radioLoadTask.execute();
                }

                @Override
                public final void onServiceDisconnected(ComponentName name)
                {
                    cacheBound = false;

                    boundCacheTask = null;
                }
            };

    /**
     * Each tick flips the time view's visibility. It is started for the Paused state and stopped
     * for every other state; each stop also forces the view visible, because the last tick may
     * have hidden it.
     */
    private BlinkTimer blinker =
        new BlinkTimer(new Runnable()
        {
            @Override
            public final void run()
            {
                if (currentTimeView != null)
                {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });

    /**
     * Refreshes the seek bar and time text, then re-posts itself one second later only while the
     * player is playing. Once playback stops the chain ends, and refreshPlaybackUi starts a new
     * one.
     */
    private Runnable progressUpdater =
        new Runnable()
        {
            @Override
            public final void run()
            {
                if (audioService != null)
                {
                    if (seekBar != null)
                    {
                        // The seek bar is showing, so update it
                        int pos = audioService.getPosition();

                        // A position of -1 means none is available; the text then shows "0:00",
                        // while the seek bar still receives -1.
                        if (pos != -1)
                        {
                            seekBar.setProgress(pos);
                            setCurrentTimeText(TimeFormatter.format(pos));
                        }
                        else
                        {
                            seekBar.setProgress(pos);
                            setCurrentTimeText("0:00");
                        }

                        if (audioService.isPlaying())
                        {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    }
                    else
                    {
                        // The seek bar is invisible, so just update the time view
                        int pos = audioService.getPosition();

                        if (pos != -1)
                        {
                            setCurrentTimeText(TimeFormatter.format(pos));
                        }
                        else
                        {
                            setCurrentTimeText("0:00");
                        }

                        if (audioService.isPlaying())
                        {
                            currentTimeView.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }
            }
        };

    /**
     * kind is the action kind (1 ringtone, 2 notification, 3 alarm) and also serves as the
     * permission request code. trackIndex is the track index. Both are kept in pending fields so
     * onRequestPermissionsResult and onActivityResult can resume the action. Both are -1 whenever
     * nothing is pending.
     */
    private void requestStoragePermission(int kind, int trackIndex)
    {
        pendingPermRequest = kind;
        pendingPermArg = trackIndex;

        // If the permission is already held, the action runs at once below; otherwise the request
        // code carries the kind, so onRequestPermissionsResult can map it back.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // When the system asks for a rationale, the confirm dialog explains first. OK then
            // requests the permission with pendingPermRequest as the request code, and Cancel or
            // dismissal clears both pending fields.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dlgInterface, int itemId)
                        {
                            switch (itemId)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(
                                        Radio242299.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermRequest);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermRequest = -1;
                                    pendingPermArg = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dlgInterface)
                        {
                            pendingPermRequest = -1;
                            pendingPermArg = -1;
                        }
                    });
            }
            else
            {
                // No rationale needed: request the permission directly with the kind as request
                // code. The pending fields stay set for the result callback.
                ActivityCompat.requestPermissions(
                    this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, kind);
            }
        }
        else
        {
            // Maps the kind to a RingtoneManager type; for example kind 2 gives TYPE_NOTIFICATION.
            // Other kinds do nothing.
            switch (kind)
            {
                case 1:
                    // Ringtone
                    setRingtoneOf(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    // Notification
                    setRingtoneOf(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    // Alarm
                    setRingtoneOf(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // The action has finished synchronously, so nothing is left pending.
            pendingPermRequest = -1;
            pendingPermArg = -1;
        }
    }

    /**
     * Asks the manager service to load the saved playlist JSON. threshold is sent as the maximum
     * age in milliseconds, and onCreate passes 0 while track info is showing. The outcome comes
     * back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long threshold)
    {
        Intent intent = new Intent(
            "com.mivorio.dev666623.app848985.Radio242299.PlaylistManager.action.LOAD", null, this,
            Radio242299_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME", "Radio242299_playlist.json");
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.MAX_AGE_MILLISECS", threshold);
        startService(intent);
    }

    /**
     * Completes a live-stream info request. It may run off the UI thread, so it clears the task
     * references at once and posts the dialog work to handler.
     */
    void fetchTrackInfo(final AudioItem item, final StreamInfo info)
    {
        activeTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Drop the "getting track info" progress dialog before dialog 2 is shown.
                    removeDialog(3);

                    String shoutcast = "";

                    // StreamInfo.empty() is compared by identity. It means no stream data, and only
                    // the item title is shown.
                    if ((info != null) && (info != StreamInfo.empty()))
                    {
                        String sep = System.getProperty("line.separator");

                        // Example: item title "Jazz FM" and song "Tune" give "Jazz FM", a blank
                        // line, then "Tune". With an empty song title, only the item title is
                        // used.
                        if (info.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title +
                                sep +
                                sep +
                                info.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // One line per statistic, joined with the platform line separator: online
                        // or offline status, current and unique listeners, peak, maximum and
                        // bitrate, each formatted by a string resource.
                        shoutcast =
                            getString(
                                (info.online != 0) ?
                                    R.string.metadata_status_online
                                    :   R.string.metadata_status_offline) +
                                sep +
                                getString(
                                    R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                sep +
                                getString(
                                    R.string.metadata_peak_listeners, info.peakListeners) +
                                sep +
                                getString(
                                    R.string.metadata_max_listeners, info.maxListeners) +
                                sep +
                                getString(
                                    R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    // Stream info supplies no artist, album or year, so those sections are hidden
                    // in dialog 2.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New content, so the description starts at the top and not at a restored
                    // scroll position.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Writes the shuffle mode to both the local playlist and the player's playlist (which may be
     * the same object after adoption), then persists it as PLAYLIST_MODE. commit() writes
     * synchronously. A null or empty message shows no toast.
     */
    private void setPlaybackMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }

        if (audioService != null)
        {
            Playlist current = audioService.getPlaylist();

            if (current != null)
            {
                current.shuffleMode = mode;
            }
        }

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

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * Same pattern as setPlaybackMode, except that the player is updated through setRepeatMode and
     * the value is persisted as REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeat);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeat;
        }

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which must switch on the button id. The cancel listener
     * covers dismissal by back or an outside tap, where neither button is pressed.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancel)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancel).create().show();
    }

    /**
     * Shows exactly one of play and pause. isPlaying is forced to false when the player is not on
     * this playlist, so the play button appears while another list is playing.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        isPlaying = (isPlaying && isPlaybackActive());

        if (playButton == null)
        {
                playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False with no cache service or an empty name. Otherwise it checks whether the service's
     * resolved path exists on disk. It is called from RadioLoadTask's background thread.
     */
    private boolean cacheFileExists(String fileName)
    {
        return ((audioCacheService != null) && (fileName != null) && (fileName.length() > 0) &&
                new File(audioCacheService.getCachedPath(fileName)).exists());
    }

    /**
     * True for any non-null URL other than lastBadUrl, so while lastBadUrl is null every
     * non-null URL counts as new.
     */
    private boolean isNewUrl(String url)
    {
        return ((url != null) && !url.equals(lastBadUrl));
    }

    /**
     * Parks the action, then asks the user to allow system settings writes. OK opens the system
     * screen for this package with request code 50, and onActivityResult continues with the
     * storage permission. Cancel or dismissal clears the pending action.
     */
    private void requestWriteSettings(int kind, int trackIndex)
    {
        pendingPermRequest = kind;
        pendingPermArg = trackIndex;

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dlgInterface, int itemId)
                {
                    switch (itemId)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev666623.app848985"));
                            startActivityForResult(intent, 50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermRequest = -1;
                            pendingPermArg = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dlgInterface)
                {
                    pendingPermRequest = -1;
                    pendingPermArg = -1;
                }
            });
    }

    /**
     * Hands a freshly loaded or expanded playlist to the player, first carrying over the player's
     * current track so playback position is not lost. If the player holds a different,
     * non-matching playlist, it returns without handing anything over.
     */
    private void syncWithPlayer(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist current = audioService.getPlaylist();

            if (current != null)
            {

                // Sync current track (if any) between the player and the new playlist

                if (!current.equals(playlist))
                {
                    if (!current.matches(newPlaylist))
                    {
                        return;
                    }

                    int index = current.getCurrentIndex();

                    // Remap only when the player's index is -1 or no longer points at the item
                    // actually playing. Example: index -1 while the player holds item X, and X
                    // sits at position 3 of the new list, so the new current index becomes 3. If X
                    // is not found by identity, it is looked up by URI.
                    if ((index == -1) || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null)
                        {
                            index = newPlaylist.indexOf(item);

                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index of -1, or one past the end, leaves the new playlist's own current
                    // index alone.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copied so that savePosition records the player's real state for this playlist.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Ignores null and empty messages. The single Toast is created lazily and reused.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * colorsId -1 means "take the toolbar theme's primary colour". If the theme attribute is
     * missing (id 0), titleColor keeps its old value. The tint is derived from the theme and
     * titleColor, and the play, pause and stop icons plus the title and time text take titleColor.
     */
    private void applyToolbarColors(int colorsId)
    {
        // Apply basic tints and colors

        if (colorsId == -1)
        {
            int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

            if (themeId != 0)
            {
                colorsId = ThemeUtils.primaryColor(ThemeUtils.loadTheme(this, themeId));
                titleColor = colorsId;
            }
        }
        else
        {
            titleColor = colorsId;
        }

        // Tint color derived from the toolbar theme

        tintColor = titleColor;
        int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

        if (themeId != 0)
        {
            tintColor = ThemeUtils.tint(ThemeUtils.loadTheme(this, themeId), titleColor);
        }

        ImageView play_button = (ImageView)findViewById(R.id.play);

        if (play_button != null)
        {
            play_button.setColorFilter(titleColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause_button = (ImageView)findViewById(R.id.pause);

        if (pause_button != null)
        {
            pause_button.setColorFilter(titleColor, PorterDuff.Mode.SRC_IN);
        }

        // These locals shadow the cached view fields, so the cached views are not replaced here.
        TextView trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null)
        {
            trackTitleView.setTextColor(titleColor);
        }

        TextView currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
        {
            currentTimeView.setTextColor(titleColor);
        }

        ImageView stop_button = (ImageView)findViewById(R.id.stop);

        if (stop_button != null)
        {
            stop_button.setColorFilter(titleColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Marks the track current, then starts the player with its play action and TRACK_INDEX.
     * Nothing is sent unless the adapter has an item at that index and audioService is set.
     * recyclerView must already exist, since it is read without a check.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem curr = adapter != null ? adapter.getItem(index) : null;

        if ((curr != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent svc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            svc.putExtra("com.mivorio.dev666623.app848985.extra.TRACK_INDEX", index);
            startService(svc);

            // Clearing the cached title view makes refreshPlaybackUi look it up again and rewrite
            // the now-playing text.
            trackTitleView = null;

            // If the connection was lost or never made, bind with the same intent;
            // onServiceConnected then refreshes the controls.
            if (!playerBound)
            {
                // Start and bind to Player Service
                playerStarting = true;
                bindService(svc, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                // Player is already started and bound
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Builds "radio_event" from GROUP_PREFIX.
     */
    private static String getEventName()
    {
        return (GROUP_PREFIX.toLowerCase()  + "_event");
    }

    /**
     * Ignores every player broadcast unless the player's playlist matches this one, so playback of
     * another list does not change these controls.
     */
    public class AudioServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlaybackActive())
            {
                return;
            }

            if ("com.mivorio.dev666623.app848985.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.mivorio.dev666623.app848985.extra.STATE");
                intent.getIntExtra("com.mivorio.dev666623.app848985.extra.PLAYER_TYPE", 0);

                // stateName must be the name of a PlaybackState constant; valueOf rejects anything
                // else.
                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                    // A new track is loading: show its title, show the pause button, end any
                    // blinking and reset the time to zero.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if ((blinker != null) && (currentTimeView != null))
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    // refreshPlaybackUi restarts the once-a-second progress chain, which ends
                    // whenever playback stops.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);

                        if ((blinker != null) && (currentTimeView != null))
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null)
                        {
                            blinker.start();
                        }

                        break;

                    // The seek bar is looked up here if missing, because a stop must reset it to
                    // zero.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if ((blinker != null) && (currentTimeView != null))
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Once a real track has been shown, a stop blanks the title rather than
                        // keeping the old track's name.
                        if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track)))
                        {
                            //  The player had already played a track but
                            //  there's no new status information
                            setTrackTitleText("");
                        }

                        break;

                    default:
                        break;
                }

                // Rows show per-track playback state, so every row is redrawn after any state
                // change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev666623.app848985.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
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
            else if ("com.mivorio.dev666623.app848985.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Example: an empty text shows no_track. A non-empty text that arrives while the
                // player is Stopped after a real track has been shown becomes "" and blanks the
                // title, matching the Stopped handling.
                String message =
                        intent.getStringExtra("com.mivorio.dev666623.app848985.extra.NOW_PLAYING_TEXT");

                if ((message == null) || (message.length() == 0))
                {
                    message = getString(R.string.no_track);
                }
                else if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) &&
                        (!statusText.equals(getString(R.string.no_track))))
                {
                    // Ignore message because the player has already played
                    //  a track and the player's status is now "stopped"
                    message = "";
                }

                setTrackTitleText(message);
            }
            else if ("com.mivorio.dev666623.app848985.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev666623.app848985.broadcast.ERROR".equals(action))
            {
                // Player errors are shown in the title area; a null message changes nothing.
                String message =
                        intent.getStringExtra("com.mivorio.dev666623.app848985.extra.ERROR_MESSAGE");

                if (message != null)
                {
                    setTrackTitleText(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev666623.app848985.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev666623.app848985.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Applies results from the playlist manager service: loaded, not found, expanded or failed.
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev666623.app848985.Radio242299.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced: true when the player has no
                // playlist or holds one matching the old playlist, meaning the player should
                // follow the new one.
                boolean forceNextTrack = ((audioService != null) &&
                    ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist)));
                // Loaded playlists take repeat OFF from getPlaybackRepeat and keep the shuffle
                // mode currently in use.
                Playlist.RepeatMode repeat = getPlaybackRepeat();
                Playlist.ShuffleMode mode = getPlaylistMode();

                // The manager passes its result through a static holder rather than in the
                // broadcast.
                Playlist loaded = Radio242299_PlaylistManager.getCurrentPlaylist();

                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = mode;

                    // Order matters. The player's current track is copied in first, then the list
                    // is redrawn (which may auto-play), then the result is saved, and finally the
                    // player gets the new object if it should follow.
                    syncWithPlayer(playlist);

                    updateTrackList();

                    savePlaylist();

                    if (forceNextTrack)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    // Blink the time display if we're paused.

                    if ((audioService != null) &&
                        isPlaybackActive() && (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev666623.app848985.Radio242299.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist, so expand it again from the resources
                reloadPlaylist();
            }
            else if ("com.mivorio.dev666623.app848985.Radio242299.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same as the loaded case, except that nothing is saved here: reloadPlaylist asks
                // the manager to save after expanding.
                boolean forceNextTrack = ((audioService != null) &&
                    ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeat = getPlaybackRepeat();
                Playlist.ShuffleMode mode = getPlaylistMode();

                Playlist expanded = Radio242299_PlaylistManager.getCurrentPlaylist();

                if (expanded != null)
                {
                    playlist = expanded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = mode;

                    syncWithPlayer(playlist);

                    updateTrackList();

                    if (forceNextTrack)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Ends the refresh progress even when no playlist came back.
                hideRefreshAction();
            }
            else if ("com.mivorio.dev666623.app848985.Radio242299.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev666623.app848985.Radio242299.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.STATUS");

                if (status != null)
                {
                    // The STATUS extra must name a PlaylistStatus constant. Only an expansion
                    // error affects the UI, by stopping the refresh progress.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus)
                    {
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

    /**
     * Reconciles each playlist item's cache record with the files on disk and with the player's
     * state, off the UI thread. The result is a Boolean telling whether any record changed.
     * activity must be set before execute.
     */
    final class RadioLoadTask
        extends AsyncTask<Object, Integer, Object>
    {
        Radio242299 activity;

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;

            // Redraws the rows only when something changed and the task was not cancelled.
            if (!isCancelled() && changed && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean result = false;
            // Snapshots the activity's playlist and service once, so a reload during the run does
            // not switch lists partway.
            Playlist playlist = activity.playlist;
            AudioService service = activity.audioService;

            if ((playlist != null) && (activity.audioCacheService != null))
            {
                // With caching disabled, every cached file is treated as missing and its record is
                // downgraded.
                boolean showCache = CachePrefs.isCacheEnabled();
                boolean showQueue = CachePrefs.isAutoDownloadEnabled();

                if (service != null)
                {
                    // When the player is on another playlist, AudioItem.empty() is the comparison
                    // item, so no row is treated as the current track.
                    boolean isCurrent = playlist.matches(service.getPlaylist());
                    AudioItem item = isCurrent ? service.getCurrentItem() : AudioItem.empty();
                    int extent = playlist.size();

                    for (int i = 0; (i < extent) && !isCancelled(); ++i)
                    {
                        AudioItem curr = playlist.getItem(i);

                        if (curr != null)
                        {
                            String key = curr.uri;
                            boolean match = curr.isSameAs(item);

                            if (activity.audioCacheService.isTracked(key))
                            {
                                // For any cache item on file

                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);

                                // A record marked available whose file is gone, or whose cache is
                                // disabled, is marked unavailable.
                                if (cacheItem.available)
                                {
                                    // Marked as available, but the cached file may be gone

                                    if (!(showCache && activity.cacheFileExists(cacheItem.path)))
                                    {
                                        activity.audioCacheService.setAvailable(key, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // Downloaded, but the file might not exist

                                    if (showCache && activity.cacheFileExists(cacheItem.path))
                                    {
                                        activity.audioCacheService.setAvailable(key, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }

                                    result = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // With auto-download on, queued cacheable tracks start
                                // downloading; live streams never do.
                                if (showQueue && (cacheState == CacheItem.CacheState.QUEUED))
                                {
                                    if (curr.isCacheable() && !curr.type.isLiveStream())
                                    {
                                        activity.audioCacheService.startDownload(curr.uri);
                                    }
                                }
                                else if (((cacheState == CacheItem.CacheState.PLAYING) ||
                                        (cacheState == CacheItem.CacheState.STREAMING)) &&
                                        (!isCurrent || !match))
                                {
                                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }

                            }

                            // The player's current track gets STREAMING or PLAYING while it plays,
                            // PAUSED while paused, and is left alone when stopped.
                            if (isCurrent && match)
                            {
                                if (service.isPlaying())
                                {
                                    // This is the current, playing track

                                    activity.audioCacheService.setStatus(
                                        key,
                                        (service.isStreaming()) ?
                                            CacheItem.CacheState.STREAMING
                                            :   CacheItem.CacheState.PLAYING);
                                    result = true;
                                }
                                else if (service.isPaused())
                                {
                                    // This is the current, paused track

                                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    int extent = playlist.size();

                    for (int i = 0; (i < extent) && !isCancelled(); ++i)
                    {
                        AudioItem item = playlist.getItem(i);

                        if (item != null)
                        {
                            String key = item.uri;

                            if (activity.audioCacheService.isTracked(key))
                            {
                                // For any cache item on file

                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);

                                if (cacheItem.available)
                                {
                                    // Marked as available, but the cached file may be gone

                                    if (showCache && activity.cacheFileExists(cacheItem.path))
                                    {
                                        continue;
                                    }

                                    activity.audioCacheService.setAvailable(key, false);
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // Downloaded, but the file might not exist

                                    if (showCache && activity.cacheFileExists(cacheItem.path))
                                    {
                                        activity.audioCacheService.setAvailable(key, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                }
                                else
                                {
                                    continue;
                                }

                                result = true;
                            }
                        }
                    }
                }
            }
            else if (playlist != null)
            {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return new Boolean(result);
        }
    }

    /**
     * Builds the controls and list, restores saved dialog and refresh state, then gets a playlist.
     * It either asks the manager service to load one, builds one straight from resources, or waits
     * for a manager operation already under way.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio242299_activity_title);

        // Inflates the radio controls into the stub. An inflated id of -1 (View.NO_ID) lets the
        // inflated root keep the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);

            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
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

        if (stopButton == null)
        {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }

        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1)
        {
            appLabelId = ThemeColors.appLabelRes(this);
        }

        boolean showingTrackInfoNow = false;

        // Keys here must match those written in onSaveInstanceState.
        if (savedInstanceState != null)
        {
            showingTrackInfoNow = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingTrackInfoNow;

            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem =
                    savedInstanceState.getParcelable("GettingTrackInfo");

            // A fetch that was still running at recreation also counts as showing track info,
            // which affects the load age chosen below.
            if (pendingItem != null)
            {
                showingTrackInfoNow = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
            {
                setTrackTitleText(statusText);
            }

            // Restores the deferred-refresh flag; onCreateOptionsMenu turns it into a visible
            // progress.
            refreshVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        Intent intent = getIntent();

        if (intent != null)
        {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: a rotation gives a saved state, so false. A launch from the notification gives
        // false. A plain fresh launch gives true.
        autoPlayPending = ((savedInstanceState == null) && !fromNotification);

        // If the manager is already loading or expanding, no second request is sent; its broadcast
        // delivers the playlist later.
        if (!Radio242299_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable =
                    Playlist.needsExpansion(
                        this,
                        R.array.Radio242299_track_types,
                        R.array.Radio242299_track_files);

            // Expandable playlists go through the manager asynchronously. The others are built
            // synchronously from four resource arrays.
            if (playlistExpandable)
            {
                refreshNeeded = true;

                long threshold;

                // While track info is showing, an age limit of 0 is passed instead of the usual
                // maximum age.
                if (showingTrackInfo || showingTrackInfoNow)
                {
                    threshold = 0L;
                }
                else
                {
                    // MAX_AGE is 24 hours (24 × 60 × 60 × 1000), passed as the saved
                    // playlist's maximum age.
                    threshold = Radio242299_PlaylistManager.MAX_AGE;
                }

                loadPlaylist(threshold);
            }
            else
            {
                Playlist.PlaylistExpander expander =
                    new Playlist.PlaylistExpander(this);

                expander.storageName = "Radio242299/radio_playlist_848985_666623_242299";

                Playlist.PlaylistExpander resources =
                    expander.withResources(this,
                        R.array.Radio242299_track_files,
                        R.array.Radio242299_track_titles,
                        R.array.Radio242299_track_descriptions,
                        R.array.Radio242299_track_types);

                resources.loadMode = Playlist.LoadMode.AUTOMATIC;
                // With no playlist and no service yet, getPlaylistMode gives SEQUENTIAL here.
                resources.shuffleMode = getPlaylistMode();
                resources.repeatMode = Playlist.RepeatMode.OFF;
                resources.ownerName = getClass().getName();

                playlist = resources.build();

                // audioService is still null during onCreate, so no auto-play starts here;
                // onServiceConnected does it once the player binds.
                updateTrackList();
            }
        }
        else
        {
            // Only a fresh start recomputes these; after recreation the restored values stand.
            if (savedInstanceState == null)
            {
                playlistExpandable =
                    Playlist.needsExpansion(
                        this,
                        R.array.Radio242299_track_types, R.array.Radio242299_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Radio242299_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            rotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take the colours from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * colorsId -1 means no swatch colour, so the controls background is left alone. The accent
     * goes to applyToolbarColors, where -1 again means theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(int colorsId, int accent)
    {
        if (colorsId != -1)
        {
            toolbarColor = colorsId;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);

            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(accent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When share is visible it becomes a toolbar action with its own icon; otherwise it is
        // removed from the menu.
        if (shareVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The old item belongs to a previous menu, so it is dropped before looking up the new one.
        refreshItem = null;

        if (refreshNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);

            // A progress requested before the menu existed is started now that the item is
            // available.
            if (refreshVisible)
            {
                showRefreshAction();
            }
        }
        else
        {
            menu.removeItem(R.id.refresh);
        }

        return (super.onCreateOptionsMenu(inflater, menu, false));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        boolean handled = super.onPrepareOptionsMenu(menu);

        return handled;
    }

    /**
     * A named preferences file holding the shuffle and repeat modes, separate from the
     * activity-private file used by savePosition.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev666623.app848985.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Takes the mode from the local playlist, otherwise from the player, otherwise SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode result = null;

        if ((result == null))
        {
            if (playlist != null)
            {
                result = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                result = audioService.getShuffleMode();
            }
            else
            {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Loaded and expanded playlists take RepeatMode.OFF from here.
     */
    private static Playlist.RepeatMode getPlaybackRepeat()
    {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Binds the current playlist to the list, restores the saved scroll position, then decides on
     * auto-play. It returns at once if the list view does not exist yet.
     */
    private void updateTrackList()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(
                new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_radio242299));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore saved list position

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        // "listIndex" is written by savePosition; 0 when never saved.
        if (prefs != null)
        {
            int listPosition = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listPosition);
            }
        }

        // Auto-play the requested track, or the first one, unless the player
        //  is busy with this playlist.

        if ((playlist != null) && (audioService != null))
        {
            // Example: AutoPlayTrack 2 while the player is paused on a different playlist, so
            // track 2 plays. Paused on this playlist, or playing, nothing starts. Either way the
            // index is used up.
            if (autoPlayIndex >= 0)
            {
                boolean isCurrent = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() &&
                                !isCurrent))
                {
                    playTrack(autoPlayIndex);
                }

                autoPlayIndex = -1;
            }
            else if (autoPlayPending)
            {
                boolean isCurrent = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() ||
                    (audioService.isPaused() &&
                    !isCurrent))
                {
                    playTrack(0);
                }
            }
            else
            {
                // Don't modify autoPlayPending
                return;
            }

            // Cleared after either path, so onServiceConnected will not auto-play again.
            autoPlayPending = false;
        }
    }

    /**
     * Publishes a playlist with this list's storage name and modes through the manager's static
     * holder, then asks the manager to expand it from the four resource arrays and save it to the
     * JSON file. The result comes back as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING, and
     * either one hides the refresh progress.
     */
    private void reloadPlaylist()
    {
        Intent intent =
            new Intent("com.mivorio.dev666623.app848985.Radio242299.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio242299_PlaylistManager.class);

        Playlist.PlaylistExpander expander =
            new Playlist.PlaylistExpander(this);

        expander.storageName = "Radio242299/radio_playlist_848985_666623_242299";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerName = getClass().getName();

        Radio242299_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio242299_track_files);
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio242299_track_titles);
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio242299_track_descriptions);
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio242299_track_types);
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME", "Radio242299_playlist.json");
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable()
    {
        return helper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio242299_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    /**
     * Negative positions such as RecyclerView.NO_POSITION are ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            switch (v.getId())
            {
                // Plays the playlist's current index, or 0 with no playlist. Nothing happens until
                // the player has bound once.
                case R.id.play:
                    if (audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;

                        Intent playIntent =
                                new Intent(
                                        audioService.getPlayAction(),
                                        null, this, audioService.getClass());
                        playIntent.putExtra("com.mivorio.dev666623.app848985.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYER_TYPE", 3);

                        startService(playIntent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null)
                    {
                        Intent pauseIntent =
                                        new Intent(
                                                audioService.getPauseAction(),
                                                null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null)
                    {
                        Intent stopIntent =
                                new Intent(audioService.getStopAction(),
                                        null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;

                // While the player is on this playlist it changes track itself. Otherwise only the
                // local selection moves and the rows are redrawn, without starting playback.
                case R.id.prev:
                    if (isPlaybackActive())
                    {
                        Intent prevIntent =
                                new Intent(audioService.getPreviousAction(),
                                        null, this, audioService.getClass());
                        startService(prevIntent);
                    }
                    else if (playlist != null)
                    {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    break;

                case R.id.next:
                    if (isPlaybackActive())
                    {
                        Intent nextIntent =
                                new Intent(audioService.getNextAction(),
                                        null, this, audioService.getClass());
                        startService(nextIntent);
                    }
                    else if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }

                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    break;

                // Toggles between SEQUENTIAL and SHUFFLE and confirms with a toast.
                case R.id.indicator_shuffle:
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        setPlaybackMode(
                            Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        setPlaybackMode(
                            Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. With no playlist,
                // getPlaybackRepeat gives OFF, so the next mode is ONE_TRACK.
                case R.id.indicator_repeat:
                    switch ((playlist != null) ? playlist.repeatMode : getPlaybackRepeat())
                    {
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
                    break;
            }
        }
    }

    /**
     * Checks that external storage is mounted, that the index is valid, that the track is not a
     * live stream, and, for the ringtone type, that the device is a phone. If all pass,
     * SetRingtoneService gets the item, its folder and the type; each failed check shows a toast
     * naming the reason.
     */
    private void setRingtoneOf(int index, int type)
    {
        boolean mounted =
            (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));

        if (mounted)
        {
            AudioItem item = null;

            if (playlist != null)
            {
                item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this,
                            getString(
                                R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    }
                    else if (!isPhone() && (type == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent setIntent =
                            new Intent(this, SetRingtoneService.class);
                        setIntent.putExtra("com.mivorio.dev666623.app848985.SetRingtoneService.AUDIO_ITEM", item);
                        setIntent.putExtra("com.mivorio.dev666623.app848985.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                        setIntent.putExtra("com.mivorio.dev666623.app848985.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setIntent);
                    }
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
        }
        else
        {
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The group id encodes the action and the item id carries the track index;
     * onContextItemSelected reads both back. Entries appear only for a valid index, and the
     * ringtone entry also requires a phone.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        if ((playlist != null) && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);

                // Track info
                menu.add(6, index, 0,
                    R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && isPhone())
            {
                menu.add(1, index, 0,
                    R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                menu.add(2, index, 0,
                    R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(3, index, 0,
                    R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(4, index, 0,
                    R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id set in onCreateItemContextMenu, using the item id as the track
     * index. Groups 11 to 19 are handled for cache and playback actions.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int itemId = menuItem.getItemId();

        if (itemId != -1)
        {
            switch (menuItem.getGroupId())
            {
                // Parks the item, then opens progress dialog 3; onPrepareDialog starts the actual
                // fetch.
                case 6:
                    // Track info
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(itemId);

                        if (item != null)
                        {
                            item.type.isLiveStream();
                            pendingItem = item;
                            showDialog(3);
                        }
                    }
                    break;

                // The settings-write check comes first. If it is missing, requestWriteSettings
                // runs and onActivityResult later continues with the storage permission; either
                // way setRingtoneOf finishes the job.
                case 1:
                    // Ringtone
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(1, itemId);
                        }
                        else
                        {
                            requestWriteSettings(1, itemId);
                        }
                    }
                    break;

                case 2:
                    // Notification sound
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(2, itemId);
                        }
                        else
                        {
                            requestWriteSettings(2, itemId);
                        }
                    }
                    break;

                case 3:
                    // Alarm sound
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(3, itemId);
                        }
                        else
                        {
                            requestWriteSettings(3, itemId);
                        }
                    }
                    break;

                // Shares the item's description as plain text, or an app-name line when
                // describeItem gives "".
                case 4:
                    // Share
                    if (shareEnabled)
                    {
                        Intent intent = null;

                        if (playlist != null)
                        {
                            AudioItem item = playlist.getItem(itemId);

                            if (item != null)
                            {
                                String description = describeItem(item);

                                if (description.length() == 0)
                                {
                                    description =
                                        getString(R.string.listening_to, ThemeColors.nameFor(this, appLabelId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, description);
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
                        {
                            startActivity(intent);
                        }
                    }
                    break;

                // Downloads a cacheable, non-live track and plays it afterwards. It builds a
                // PendingIntent that starts AudioService with the track, playlist id, manager
                // prefix and title, plus a nested PendingIntent that reloads the saved playlist,
                // and the cache service fires it after downloading.
                case 11:
                    // Download, then play
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(itemId);

                        if ((item != null) && item.isCacheable() && !item.type.isLiveStream())
                        {
                            // Each PendingIntent takes a fresh request code. getService would
                            // otherwise return an existing PendingIntent for an equal intent,
                            // keeping its old extras.
                            int downloadId = IdGenerator.nextId();

                            Playlist pl = playlist;
                            String s = item.title;

                            Intent playIntent = new Intent(
                                "com.mivorio.dev666623.app848985.audio.action.PLAY", null, this, AudioService.class);

                            playIntent.putExtra("com.mivorio.dev666623.app848985.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYER_TYPE", 3);

                            if (pl != null)
                            {
                                playIntent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYLIST_ID", pl.id);
                            }

                            playIntent.putExtra("com.mivorio.dev666623.app848985.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio242299_PlaylistManager.getPrefix());

                            if (s != null && !s.isEmpty())
                            {
                                playIntent.putExtra("com.mivorio.dev666623.app848985.extra.TITLE", s);
                            }

                            Intent loadIntent =
                                Radio242299_PlaylistManager.createLoadIntent(this, "Radio242299_playlist.json");

                            playIntent.putExtra(
                                "com.mivorio.dev666623.app848985.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                            PendingIntent playbackService =
                                PendingIntent.getService(this, downloadId, playIntent, 0);

                            if (playbackService != null)
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(
                                        item.uri,
                                        false,
                                        true,
                                        playbackService);
                                }
                                else
                                {
                                    // With no bound cache service, the same download and autoplay
                                    // request is sent as a start intent.
                                    Intent cacheIntent =
                                        new Intent("com.mivorio.dev666623.app848985.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);

                                    cacheIntent.putExtra("com.mivorio.dev666623.app848985.extra.FROM_URI", item.uri);
                                    cacheIntent.putExtra("com.mivorio.dev666623.app848985.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev666623.app848985.extra.AUTOPLAY_INTENT",
                                        playbackService);

                                    startService(cacheIntent);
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

                case 12:
                    // Download
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(itemId);

                        // Download only, for cacheable non-live tracks, through the bound service
                        // or a start intent.
                        if ((item != null) && item.isCacheable() && !item.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(
                                        item.uri);
                            }
                            else
                            {
                                Intent cacheIntent =
                                    new Intent("com.mivorio.dev666623.app848985.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                cacheIntent.putExtra("com.mivorio.dev666623.app848985.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("com.mivorio.dev666623.app848985.extra.AUTOPLAY", false);

                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound service; without it the action is dropped.
                case 13:
                    // Cancel download
                    if ((playlist != null) && (audioCacheService != null))
                    {
                        AudioItem item = playlist.getItem(itemId);

                        if (item != null)
                        {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;

                case 14:
                case 15:
                    // Play
                    playTrack(itemId);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only when this row is the player's current track in this
                // playlist, so a stale menu cannot pause some other track.
                case 16:
                    // Pause
                    if ((audioService != null) && (playlist != null) &&
                        playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent pauseIntent =
                            new Intent(
                                audioService.getPauseAction(),
                                null, this, audioService.getClass());

                        startService(pauseIntent);
                    }
                    break;

                case 17:
                    // Stop
                    if ((audioService != null) && (playlist != null) &&
                        playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent stopIntent =
                            new Intent(
                                audioService.getStopAction(),
                                null, this, audioService.getClass());

                        startService(stopIntent);
                    }
                    break;

                // Rewind: if the row is the current track, playback stops first. In every case
                // with a cache service the stored progress is reset to 0; without one only the
                // stop applies, and the rows are redrawn after either change.
                case 18:
                    // Rewind
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean changed = false;

                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
                            }

                            changed = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
                            changed = true;
                        }

                        if (changed)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached file through the bound service, or with a DELETE start intent
                // when it is not bound.
                case 19:
                    // Delete cached file
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(itemId);

                        if (item != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCachedFile(item.uri);
                            }
                            else
                            {
                                Intent cacheIntent =
                                    new Intent("com.mivorio.dev666623.app848985.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                cacheIntent.putExtra("com.mivorio.dev666623.app848985.extra.FROM_URI", item.uri);

                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                default:
                    return (super.onContextItemSelected(menuItem));
            }

            return true;
        }

        // An item id of -1 carries no track index, so the superclass handles it.
        return (super.onContextItemSelected(menuItem));
    }

    /**
     * Handles the toolbar and overflow actions; anything left unhandled goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case (R.id.goto_current_track):
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case (R.id.stop):
                if (audioService != null)
                {
                    Intent stopIntent =
                            new Intent(
                                    audioService.getStopAction(),
                                    null, this, audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;
                break;

            // The scroll position is saved first, so updateTrackList can restore it once the
            // expanded playlist arrives.
            case (R.id.refresh):
                savePosition();
                reloadPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case (R.id.shuffle_mode_on):
                setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = true;
                break;

            case (R.id.shuffle_mode_off):
                setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = true;
                break;

            // Repeat changes from the menu are taken only when a playlist exists; otherwise the
            // item falls through to the superclass.
            case (R.id.repeat_mode_off):
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;

            case (R.id.repeat_mode_all):
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;

            case (R.id.repeat_mode_single):
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            // Example: now playing "Song" with a shareable URI U gives the listening_to text for
            // "Song", a space, then U. With no player track, the current list item is described.
            // If the result is still empty, an app-name line is used.
            case (R.id.share):
                String message = "";

                if ((audioService != null) && audioService.hasTrack())
                {
                    String track = audioService.getNowPlayingText();

                    if ((track != null) && (track.length() > 0) && !track.equals(getString(R.string.no_track)))
                    {
                        message = getString(R.string.listening_to, track);
                    }

                    AudioItem current = audioService.getCurrentItem();

                    if ((current != null) && current.hasShareableUri())
                    {
                        if (message.length() > 0)
                        {
                            message += " ";
                        }

                        message += current.uri;
                    }
                }
                else if ((playlist != null) &&
                         (playlist.getCurrentIndex() != -1))
                {
                    message = describeItem(playlist.getCurrentItem());
                }

                if (message.length() == 0)
                {
                    message =
                            getString(R.string.listening_to, ThemeColors.nameFor(this, appLabelId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);

                handled = true;
                break;

            default:
                break;
        }

        if (!handled && !super.onOptionsItemSelected(item))
        {
            return false;
        }

        return true;
    }

    /**
     * Request 50 comes from requestWriteSettings. If writing is now allowed and an action is
     * parked, it continues with the storage permission; otherwise the parked action is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if ((pendingPermRequest != -1) && (pendingPermArg != -1))
                {
                    requestStoragePermission(pendingPermRequest, pendingPermArg);
                }
            }
            else
            {
                pendingPermRequest = -1;
                pendingPermArg = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the action kind; for example code 3 granted gives TYPE_ALARM for
     * pendingPermArg. A denial does nothing, and the pending fields are cleared for any code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtoneOf(pendingPermArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtoneOf(pendingPermArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtoneOf(pendingPermArg, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermRequest = -1;
        pendingPermArg = -1;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Only for manager-backed playlists. A playlist left in the EXPANDED state is expanded again;
     * a SAVED one is reloaded with the usual maximum age.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.resume();

            PlaylistStatus status = Radio242299_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                reloadPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(Radio242299_PlaylistManager.MAX_AGE);
            }
        }
    }

    /**
     * Binds the player with a START intent unless a bind is up or in flight, binds the cache
     * service, and registers the three local receivers once each. It then refreshes the controls
     * in case the player is already known.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!playerBound && !playerStarting)
        {
            // Start and bind to Player Service
            playerStarting = true;
            Intent svc =
                    new Intent(
                            "com.mivorio.dev666623.app848985.audio.action.START",
                        null, this, AudioService.class);
            svc.putExtra("com.mivorio.dev666623.app848985.extra.PLAYER_TYPE", 3);
            bindService(svc, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound)
        {
            // bindService's return decides whether onStop later unbinds.
            cacheStarting = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter();

            intentFilter.addAction("com.mivorio.dev666623.app848985.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev666623.app848985.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev666623.app848985.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev666623.app848985.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev666623.app848985.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            // Local broadcasts reach only this process, and registration is undone in onStop.
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter();

            intentFilter.addAction("com.mivorio.dev666623.app848985.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev666623.app848985.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (localReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter();

            intentFilter.addAction("com.mivorio.dev666623.app848985.Radio242299.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev666623.app848985.Radio242299.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev666623.app848985.Radio242299.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev666623.app848985.Radio242299.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev666623.app848985.Radio242299.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            localReceiver = new PlaylistManagerReceiver();

            if (localReceiver != null)
            {
                broadcastManager.registerReceiver(localReceiver, intentFilter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Saves a manager-backed playlist unless the manager is already saving or expanding, cancels
     * the cache task, unbinds both services, unregisters the receivers, and forgets cached views
     * so the next start looks them up again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Radio242299_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (radioLoadTask != null)
        {
            radioLoadTask.cancel(true);
            radioLoadTask = null;
        }

        if (playerBound || playerStarting)
        {
            unbindService(playerConnection);
            // Flags are cleared by hand, because an explicit unbind does not trigger
            // onServiceDisconnected.
            playerBound = false;
            playerStarting = false;
        }

        if (cacheBound || cacheStarting)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarting = false;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (localReceiver != null)
        {
            broadcastManager.unregisterReceiver(localReceiver);
            localReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        // Saves the list position on every pause, so updateTrackList can scroll back to it.
        super.onPause();

        savePosition();

        configChanging = false;
    }

    /**
     * Cancels any info fetch so it cannot post into a destroyed activity. It also drops the
     * service reference and stops the blinker.
     */
    @Override
    protected void onDestroy()
    {
        if (activeTask != null)
        {
            activeTask.cancel(true);
            activeTask = null;
        }

        pendingItem = null;

        audioService = null;

        if (blinker != null)
        {
            blinker.stop();
        }

        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Saves the first fully visible row (NO_POSITION becomes 0) and, with a playlist, the player
     * state and current index, all to the activity-private preferences.
     */
    private void savePosition()
    {
        if (layoutManager == null)
        {
            return;
        }

        int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

        if (listPosition == RecyclerView.NO_POSITION)
        {
            listPosition = 0;
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putInt("listIndex", listPosition);

                if (playlist != null)
                {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * The playlist is published through the manager's static holder before the SAVE intent starts,
     * because the manager reads it from there.
     */
    private void savePlaylist()
    {
        Intent intent =
            new Intent("com.mivorio.dev666623.app848985.Radio242299.PlaylistManager.action.SAVE", null, this,
                Radio242299_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev666623.app848985.PlaylistManager.extra.FILENAME", "Radio242299_playlist.json");

        Radio242299_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Only acts while the player is on this playlist. The title is rewritten only when the cached
     * title view was dropped, the time is set from the position, a playing track starts the
     * once-a-second updater, and the buttons follow.
     */
    private void refreshPlaybackUi()
    {
        if ((audioService == null) || !isPlaybackActive())
        {
            return;
        }

        if (audioService.hasTrack())
        {
            if (trackTitleView == null)
            {
                setTrackTitleText(audioService.getNowPlayingText());
            }

            int pos = audioService.getPosition();

            setCurrentTimeText(
                (pos != -1) ?
                        TimeFormatter.format(pos)
                        : "0:00");

            if (audioService.isPlaying())
            {
                if (currentTimeView != null)
                {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
        else
        {
            setCurrentTimeText("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
    }

    private void showRefreshAction()
    {
        // Without the menu item yet, start the progress once the menu is created
        boolean pending;

        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        }
        else
        {
            pending = true;
        }

        refreshVisible = pending;
    }

    /**
     * Collapses the progress if the item exists, and always cancels any deferred request.
     */
    private void hideRefreshAction()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        refreshVisible = false;
    }

    /**
     * From API 23, writing system settings needs the user's grant; earlier versions need none.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23)
        {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE, a device without
     * telephony, returns false.
     */
    private boolean isPhone()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * True when the player is bound and holds a playlist matching this one; most UI updates are
     * gated on it.
     */
    private boolean isPlaybackActive()
    {
        return ((audioService != null) && (playlist != null) &&
                playlist.matches(audioService.getPlaylist()));
    }

    /**
     * statusText is recorded even when the view cannot be found, so the saved state still carries
     * it.
     */
    private void setTrackTitleText(String value)
    {
        statusText = value;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(value);
        }
    }

    private void setCurrentTimeText(String value)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(value);
        }
    }

    /**
     * Builds share text, e.g. title "Song", artist "A", no album, year "1999" gives "Song (A,
     * 1999)". A shareable URI is appended after a space. Without a title, the URI alone is used.
     * A non-empty result is wrapped in the listening_to string; an empty one gives "".
     */
    private String describeItem(AudioItem item)
    {
        String description = "";

        if (item != null)
        {
            String title = item.title;

            if ((title != null) && (title.length() > 0))
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hask = (artist != null) && (artist.length() > 0);
                boolean hasb = (album != null) && (album.length() > 0);
                boolean hass = (year != null) && (year.length() > 0);

                // Only non-empty parts go inside the brackets, separated by ", ". Example: album
                // "B" alone gives "Song (B)".
                if (hask || hasb || hass)
                {
                    String details = title + " (";

                    if (hask)
                    {
                        details += artist;

                        if (hasb)
                        {
                            details += ", " + album;
                        }

                        if (hass)
                        {
                            details += ", " + year;
                        }
                    }
                    else if (hasb)
                    {
                        details += album;

                        if (hass)
                        {
                            details += ", " + year;
                        }
                    }
                    else if (hass)
                    {
                        details += year;
                    }

                    title = details + ")";
                }

                description =
                    item.hasShareableUri() ?
                        ((title.length() > 0) ? (title + " ") : title) + item.uri
                        :   title;
            }
            else
            {
                // Without a title, the raw URI becomes the description; with neither, the result
                // is "".
                String uri = item.uri;

                if ((uri != null) && (uri.length() > 0))
                {
                    description = item.uri;
                }
            }
        }

        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    /**
     * Callers pass only the three RingtoneManager types; any other value throws.
     */
    private String getRingtoneTypeName(int type)
    {
        int resourceId = 0;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resourceId);
    }

    /**
     * Marks that the activity is being recreated for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The description's scroll position is read from the live
     * view only while dialog 2 is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadUrl);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null))
        {
            View scroller = trackInfoView.findViewById(R.id.scrollview);

            if (scroller != null)
            {
                trackInfoScrollY = scroller.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshVisible);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Managed dialogs: 3 is the indeterminate "getting track info" progress, and 2 is the track
     * info view. Each is created once and refilled by onPrepareDialog on every show, until
     * removeDialog discards it.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case (3):
                ProgressDialog progressDialog =
                    new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            // Cancelling the progress also cancels the running fetch and forgets
                            // its item, so no result opens dialog 2 afterwards.
                            if (activeTask != null)
                            {
                                activeTask.cancel(true);
                                activeTask = null;

                                pendingItem = null;

                                removeDialog(3);
                            }
                        }
                    });
                return progressDialog;

            // A fresh layout is inflated per dialog creation; OK and cancel both clear
            // showingTrackInfo so it is not restored.
            case (2):
                // Show track info

                trackInfoView = LayoutInflater.from(this).
                                inflate(R.layout.audio_track_info, null);
                return (new android.support.v7.app.AlertDialog.Builder(this)).
                    setTitle(R.string.track_info_dialog_title).
                    setView(trackInfoView).
                    setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dlgInterface, int itemId)
                            {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dlgInterface)
                            {
                                showingTrackInfo = false;
                            }
                        }).
                    create();
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * For dialog 2, each section (artist, album, year, listener stats, description) shows its
     * heading, rule and text only when its value is non-empty. For dialog 3, the fetch that
     * matches the item's type is started.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Track info dialog
        if (id == 2)
        {
            if (showingTrackInfo && (trackInfoView != null))
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleText != null)
                {
                    // An empty or null title shows the track_has_no_title text instead.
                    titleText.setText(
                        (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                            trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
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

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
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

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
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

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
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

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scroller =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scroller != null) {
                            // Posted so the scroll happens after the new text has been laid out;
                            // scrolling earlier could be clipped to the old content height.
                            scroller.post(
                                new Runnable() {
                                    @Override
                                    public final void run() {
                                        scroller.scrollTo(0, trackInfoScrollY);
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            // A null pendingItem, for example when nothing was parked, posts the error toast
            // instead.
            final AudioItem item =
                pendingItem;

            if (item != null)
            {
                // Live streams are queried with MetadataTask unless their URI equals lastBadUrl.
                // In that case the info is shown at once without stream data.
                if (item.type.isLiveStream())
                {
                    // Live streams are queried by MetadataTask2, whose ResolveCallback reports
                    // back; a URI equal to lastBadUrl goes straight to fetchTrackInfo with no
                    // stream data.
                    if (isNewUrl(item.uri))
                    {
                        pendingItem = item;
                        MetadataTask2 task =
                            new MetadataTask2(
                                new ResolveCallback(this, item));
                        activeTask = task;
                        task.execute(new String[] { item.uri });
                    }
                    else
                    {
                        fetchTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    pendingItem = item;
                    InfoCallback streamInfoListener =
                            new TrackInfoReceiver(this, item);

                    // Bundled assets are opened from the playlist folder when one is set. Example:
                    // folder "audio" and URI "a.mp3" give "audio/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(streamInfoListener);
                        activeTask = task;

                        try {
                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : null;

                            if ((folder != null) && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(filename);

                            task.execute(new AssetFileDescriptor[] { afd });
                        } catch (IOException e) {
                            e.printStackTrace();
                            activeTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        // Other tracks have their tags read from the URI by StreamInfoTask.
                        StreamInfoTask task = new StreamInfoTask(streamInfoListener);
                        activeTask = task;
                        task.execute(new String[] { item.uri });
                    }
                }
            }
            else if (handler != null)
            {
                handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Posted when asset info cannot be read. It replaces the progress dialog with dialog 2 showing
     * only the title and description. A static nested class with an explicit activity reference,
     * not an inner class.
     */
    static final class ShowTrackInfoRunnable implements Runnable {
        final Radio242299 radio;
        final AudioItem item;

        ShowTrackInfoRunnable(Radio242299 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void run() {
            this.radio.removeDialog(3);
            this.radio.activeTask = null;
            this.radio.pendingItem = null;
            this.radio.trackInfoTitle = this.item.title;
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
            this.radio.trackInfoShoutcast = "";
            this.radio.trackInfoDescription = this.item.description;
            this.radio.trackInfoScrollY = 0;
            this.radio.showingTrackInfo = true;
            this.radio.showDialog(2);
        }
    }

    /**
     * Posted when there is no item to look up: closes the progress dialog and shows a toast.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
        final Radio242299 radio;

        TrackInfoErrorRunnable(Radio242299 radio) {
            this.radio = radio;
        }

        @Override
        public final void run() {
            this.radio.removeDialog(3);
            Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Receives tag info from AssetInfoTask or StreamInfoTask. It fills artist, album and year (or
     * blanks them when trackInfo is null), leaves the listener stats empty, clears the task
     * references and shows dialog 2.
     */
    static final class TrackInfoReceiver implements InfoCallback {
        final Radio242299 radio;
        final AudioItem item;

        TrackInfoReceiver(Radio242299 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            this.radio.removeDialog(3);
            this.radio.activeTask = null;
            this.radio.trackInfoTitle = this.item.title;
            if (trackInfo != null) {
                this.radio.trackInfoArtist = trackInfo.artist;
                this.radio.trackInfoAlbum = trackInfo.album;
                this.radio.trackInfoYear = trackInfo.year;
            } else {
                this.radio.trackInfoArtist = "";
                this.radio.trackInfoAlbum = "";
                this.radio.trackInfoYear = "";
            }
            this.radio.trackInfoShoutcast = "";
            this.radio.trackInfoDescription = this.item.description;
            this.radio.trackInfoScrollY = 0;
            this.radio.showingTrackInfo = true;
            this.radio.pendingItem = null;
            this.radio.showDialog(2);
        }
    }
}
