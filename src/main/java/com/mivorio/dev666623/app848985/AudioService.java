package com.mivorio.dev666623.app848985;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays a screen's playlist with a MediaPlayer. The screens bind to it (action START) to read its
 * state and hand it their playlist, and start it with the play, pause, stop, next, previous and
 * seek actions. It reports to the screens by local broadcast (STATE_CHANGED with the state's name,
 * TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, ERROR), and while a track plays it
 * holds a foreground notification that reopens the playlist's screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** The screens read these by name from the STATE extra, so the names must stay. */
    public enum PlaybackState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    private static final String PREFIX = "com.mivorio.dev666623.app848985.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_SEEK = PREFIX + "audio.action.SEEK";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;

    /** The created service, for the managers' static calls; null when there is none. */
    private static AudioService running;
    /** The playlist that a manager loaded last, which a PLAY request may name by its id. */
    private static volatile Playlist loadedPlaylist;

    /** The screens' player type, sent back with every state change. */
    public int playerType;

    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    private boolean streaming;
    private boolean autoPlay;
    /** A PLAY request waits for its playlist to be loaded: its id and track. */
    private String waitingPlaylistId;
    private int waitingIndex;
    private BroadcastReceiver managerReceiver;

    /**
     * A manager loaded a playlist (called on its worker thread). A PLAY request that waits for it
     * plays it now, unless a screen has turned auto-play off meanwhile.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        loadedPlaylist = playlist;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = running;
                if (service != null && playlist.id.equals(service.waitingPlaylistId)) {
                    int index = service.waitingIndex;
                    service.stopWaiting();
                    if (service.autoPlay) {
                        service.setPlaylist(playlist);
                        service.playItem(index);
                    } else {
                        service.setState(PlaybackState.Stopped);
                    }
                }
            }
        });
    }

    /** A manager expanded this playlist into a new one: a loaded copy of it is out of date. */
    public static void onPlaylistExpanded(Playlist playlist) {
        Playlist loaded = loadedPlaylist;
        if (loaded != null && loaded.matches(playlist)) {
            loadedPlaylist = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        running = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            this.playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, this.playerType);
            String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                this.play(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                this.pause();
            } else if (ACTION_STOP.equals(action)) {
                this.stop();
            } else if (ACTION_NEXT.equals(action)) {
                if (this.playlist != null && this.playlist.advance(Playlist.AdvanceMode.MANUAL)) {
                    this.playItem(this.playlist.getCurrentIndex());
                }
            } else if (ACTION_PREVIOUS.equals(action)) {
                if (this.playlist != null && this.playlist.previous()) {
                    this.playItem(this.playlist.getCurrentIndex());
                }
            } else if (ACTION_SEEK.equals(action)) {
                this.seekTo(intent.getIntExtra(EXTRA_SEEK_POSITION, 0));
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        this.stopWaiting();
        this.releasePlayer();
        stopForeground(true);
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    /**
     * Plays TRACK_INDEX (by default the playlist's current track) of the playlist named by
     * PLAYLIST_ID (by default the service's own). A paused current track resumes. A playlist that
     * the service does not hold is loaded first through PLAYLIST_LOAD_INTENT.
     */
    private void play(Intent intent) {
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        if (playlistId != null && (this.playlist == null || !playlistId.equals(this.playlist.id))) {
            Playlist loaded = loadedPlaylist;
            if (loaded == null || !playlistId.equals(loaded.id)) {
                this.waitForPlaylist(intent, playlistId);
                return;
            }
            this.setPlaylist(loaded);
        }
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, this.playlist != null ? this.playlist.getCurrentIndex() : -1);
        if (this.player != null && this.playlist != null && AudioItem.areSame(this.currentItem, this.playlist.getItem(index))) {
            if (this.state == PlaybackState.Paused) {
                this.player.start();
                this.setState(PlaybackState.Playing);
            }
            return;
        }
        this.playItem(index);
    }

    private void waitForPlaylist(Intent intent, String playlistId) {
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (loadIntent == null) {
            this.fail(getString(R.string.playback_playlist_not_loaded));
            return;
        }
        this.stopWaiting();
        this.releasePlayer();
        this.currentItem = null;
        this.waitingPlaylistId = playlistId;
        this.waitingIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
        this.autoPlay = true;
        String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        if (managerPrefix != null) {
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(managerPrefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.managerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    fail(getString(R.string.playback_playlist_not_loaded));
                }
            };
            this.broadcastManager.registerReceiver(this.managerReceiver, filter);
        }
        this.setNowPlayingText(intent.getStringExtra(EXTRA_TITLE));
        this.setState(PlaybackState.Preparing);
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            this.fail(getString(R.string.playback_playlist_not_loaded));
        }
    }

    private void stopWaiting() {
        this.waitingPlaylistId = null;
        if (this.managerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.managerReceiver);
            this.managerReceiver = null;
        }
    }

    /** Starts preparing the playlist's track at index; playback starts once it is prepared. */
    private void playItem(int index) {
        this.stopWaiting();
        this.releasePlayer();
        AudioItem item = this.playlist != null ? this.playlist.getItem(index) : null;
        if (item == null || !item.isPlayable()) {
            this.fail(getString(R.string.playback_no_track));
            return;
        }
        this.playlist.setCurrentIndex(index);
        this.currentItem = item;
        this.streaming = item.type == AudioItem.Type.STREAM || item.isRemote();
        this.setNowPlayingText(item.title.length() > 0 ? item.title : item.uri);
        this.broadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
        this.player = new MediaPlayer();
        this.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        this.player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        this.player.setOnPreparedListener(this);
        this.player.setOnCompletionListener(this);
        this.player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(TextUtils.isEmpty(this.playlist.folder)
                        ? item.uri : this.playlist.folder + "/" + item.uri);
                try {
                    this.player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    fd.close();
                }
            } else {
                this.player.setDataSource(item.uri);
            }
            this.setState(PlaybackState.Preparing);
            this.player.prepareAsync();
        } catch (IOException e) {
            this.fail(getString(R.string.playback_unable_to_play, this.nowPlayingText));
        }
    }

    private void pause() {
        if (this.state == PlaybackState.Playing) {
            this.player.pause();
            this.setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        this.stopWaiting();
        this.releasePlayer();
        this.currentItem = null;
        this.setState(PlaybackState.Stopped);
        stopSelf();
    }

    private void seekTo(int position) {
        if (this.state == PlaybackState.Playing || this.state == PlaybackState.Paused) {
            this.player.seekTo(position);
            this.broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    /** The error path: playback stops, then the screens get the message to show. */
    private void fail(String message) {
        this.stopWaiting();
        this.releasePlayer();
        this.currentItem = null;
        this.setState(PlaybackState.Stopped);
        this.broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void releasePlayer() {
        if (this.player != null) {
            this.player.release();
            this.player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        this.setState(PlaybackState.Playing);
    }

    /** A track that ends moves the playlist on as its repeat and shuffle modes say, or stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (this.playlist != null && this.playlist.advance(Playlist.AdvanceMode.AUTOMATIC)) {
            this.playItem(this.playlist.getCurrentIndex());
        } else {
            this.stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        this.fail(getString(R.string.playback_unable_to_play, this.nowPlayingText));
        return true;
    }

    private void setState(PlaybackState state) {
        this.state = state;
        if (this.playlist != null) {
            this.playlist.playerState = state;
        }
        this.broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, state.name())
                .putExtra(EXTRA_PLAYER_TYPE, this.playerType));
        if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
            startForeground(NOTIFICATION_ID, this.buildNotification());
        } else {
            // A paused track keeps its notification, which still reopens the screen.
            stopForeground(state == PlaybackState.Stopped);
        }
    }

    private void setNowPlayingText(String text) {
        this.nowPlayingText = text != null ? text : "";
        this.broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, this.nowPlayingText));
    }

    private void broadcast(Intent intent) {
        this.broadcastManager.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    /** Shows what plays; a tap opens the playlist's screen (its id) with fromNotification. */
    private Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= 26) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.playback_channel), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(this.nowPlayingText)
                .setOngoing(true);
        String screen = this.waitingPlaylistId != null ? this.waitingPlaylistId : this.playlist != null ? this.playlist.id : null;
        if (!TextUtils.isEmpty(screen)) {
            Intent open = new Intent().setClassName(this, screen).putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0)));
        }
        return builder.build();
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist getPlaylist() {
        return this.playlist;
    }

    /** The track that plays, is paused or is being prepared; null when stopped. */
    public AudioItem getCurrentItem() {
        return this.currentItem;
    }

    public boolean hasTrack() {
        return this.currentItem != null;
    }

    public PlaybackState getState() {
        return this.state;
    }

    public boolean isPlaying() {
        return this.state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return this.state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return this.state == PlaybackState.Stopped;
    }

    public boolean isPreparing() {
        return this.state == PlaybackState.Preparing;
    }

    /** The current track comes over the network (a stream or a remote file). */
    public boolean isStreaming() {
        return this.currentItem != null && this.streaming;
    }

    /** The position in the current track in milliseconds, or -1 when none is playing or paused. */
    public int getPosition() {
        return this.player != null && (this.state == PlaybackState.Playing || this.state == PlaybackState.Paused)
                ? this.player.getCurrentPosition() : -1;
    }

    public String getNowPlayingText() {
        return this.nowPlayingText;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return this.playlist != null ? this.playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
    }

    /** Whether a PLAY request that waits for its playlist to load still plays once it is loaded. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
