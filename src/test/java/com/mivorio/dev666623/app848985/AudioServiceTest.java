/*
 * Robolectric tests that drive AudioService the way the screens do: it is created with a START
 * intent and bound once to reach the instance whose state is asserted, and every play, pause,
 * seek, stop, next or previous request reaches it as a start command. setUp makes every media
 * source report a 1000 ms track that prepares at once, and collects each ERROR broadcast's
 * message. send idles the main looper after each command, so any work the service posted to the
 * main thread is done before an assertion reads its state. endTrack moves the clock past the
 * track's end so the completion path runs.
 */
package com.mivorio.dev666623.app848985;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Drives AudioService as the screens do: bound for its state, started with the play actions. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Shared start of the action, extra and broadcast names the service uses; each name is this
     * prefix followed by a suffix such as "extra.TRACK_INDEX".
     */
    private static final String PREFIX = "com.mivorio.dev666623.app848985.";
    /**
     * The playlist helper copies the first size entries; the shadow media player answers these
     * URIs from the media info set in setUp.
     */
    private static final String[] URIS = {"http://localhost/a", "http://localhost/b", "http://localhost/c"};

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Messages of ERROR broadcasts, in arrival order; the failure test expects exactly two.
     */
    private final List<String> errors = new ArrayList<String>();
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void setUp() {
        // MediaInfo(1000, 0) gives each source a 1000 ms duration and no preparation delay, so a
        // play request is prepared within the looper idle that follows it, and endTrack's 1000 ms
        // advance reaches the end of the track.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(1000, 0);
            }
        });
        // Registered before the service is created so that errors from the very first commands are
        // also caught.
        LocalBroadcastManager.getInstance(this.context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the ERROR_MESSAGE extra is kept; the broadcast's other extras are not
                // checked.
                errors.add(intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
            }
        }, this.filter(PREFIX + "broadcast.ERROR"));
        Intent start = new Intent(PREFIX + "audio.action.START", null, this.context, AudioService.class);
        // create() runs onCreate only; the service is not started until a command is sent through
        // this controller.
        this.controller = Robolectric.buildService(AudioService.class, start).create();
        // The binder exposes the service through its service field; the tests call this instance
        // directly for state and setters, and the controller delivers the commands.
        this.service = (AudioService) ((ServiceBinder) this.controller.get().onBind(start)).service.get();
    }

    /**
     * A filter matches an intent only if it holds every category the intent carries, so adding
     * DEFAULT lets broadcasts that carry that category through.
     */
    private IntentFilter filter(String action) {
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    /**
     * Builds a playlist owned by id whose tracks all have type "stream"; the same URI array is
     * passed for three of addTracks' arguments, so with size 2 the tracks are URIS[0] and URIS[1].
     */
    private Playlist playlist(String id, int size) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this.context);
        expander.ownerName = id;
        String[] uris = new String[size];
        String[] types = new String[size];
        System.arraycopy(URIS, 0, uris, 0, size);
        java.util.Arrays.fill(types, "stream");
        return expander.addTracks(uris, uris, uris, types).build();
    }

    private void send(Intent intent) {
        // Flags 0 and start id 1 on every call; the same id is reused across commands.
        this.controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Every command carries a track index and a seek position of 500 ms; -1 is passed where the
     * index does not matter, and the SEEK test relies on the 500.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, this.context, AudioService.class);
        this.send(intent.putExtra(PREFIX + "extra.TRACK_INDEX", trackIndex).putExtra(PREFIX + "extra.SEEK_POSITION", 500));
    }

    private void endTrack() {
        // 1000 ms matches the duration from the media info provider, so the playing track
        // completes and the service applies its repeat and shuffle rules.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    @Test
    public void aStationsPlaylistFromItsArraysPlaysItsAssetAndItsStream() {
        assertTrue(Playlist.needsExpansion(this.context, R.array.Radio242288_track_types, R.array.Radio242288_track_files));
        assertFalse(Playlist.needsExpansion(this.context, R.array.Radio242289_track_types, R.array.Radio242289_track_files));
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this.context);
        expander.storageName = "audio";
        expander = expander.withResources(this.context, R.array.Radio242289_track_files, R.array.Radio242289_track_titles,
                R.array.Radio242289_track_descriptions, R.array.Radio242289_track_types);
        expander.ownerName = "Radio242289";
        this.service.setPlaylist(expander.build());
        // Index 1 is expected to play without streaming and index 0 to stream, from the track
        // types in the Radio242289 arrays.
        this.send(this.service.getPlayAction(), 1);
        assertTrue(this.service.isPlaying());
        assertFalse(this.service.isStreaming());
        this.send(this.service.getPlayAction(), 0);
        assertTrue(this.service.isPlaying());
        assertTrue(this.service.isStreaming());
    }

    @Test
    public void playsPausesResumesSeeksAndStopsWithANotificationThatReopensTheScreen() {
        Playlist playlist = this.playlist(Activity000.class.getName(), 2);
        this.service.setPlaylist(playlist);
        this.send(this.service.getPlayAction(), 1);
        assertTrue(this.service.isPlaying());
        assertEquals(URIS[1], this.service.getCurrentItem().uri);
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
        Notification notification = shadowOf(this.service).getLastForegroundNotification();
        // The foreground notification's content intent must reopen the playlist owner's screen and
        // mark that it came from the notification.
        Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Activity000.class.getName(), reopen.getComponent().getClassName());
        assertTrue(reopen.getBooleanExtra("fromNotification", false));

        this.send(this.service.getPauseAction(), -1);
        assertTrue(this.service.isPaused());
        // Seeking while paused uses the 500 ms SEEK_POSITION extra that send always adds.
        this.send(PREFIX + "audio.action.SEEK", -1);
        assertEquals(500, this.service.getPosition());
        this.send(this.service.getPlayAction(), 1);
        assertTrue(this.service.isPlaying());
        // Resumed where it was paused; the clock may have moved on since.
        assertTrue(this.service.getPosition() >= 500);

        this.send(this.service.getStopAction(), -1);
        assertTrue(this.service.isStopped());
        assertNull(this.service.getCurrentItem());
        // Stopping must also take the service out of the foreground, not just clear the current
        // item.
        assertTrue(shadowOf(this.service).isForegroundStopped());
    }

    @Test
    public void nextAndPreviousMoveThroughThePlaylistAndWrapAround() {
        this.service.setPlaylist(this.playlist("p", 3));
        this.send(this.service.getPlayAction(), 0);
        this.send(this.service.getNextAction(), -1);
        assertEquals(URIS[1], this.service.getCurrentItem().uri);
        this.send(this.service.getPreviousAction(), -1);
        this.send(this.service.getPreviousAction(), -1);
        assertEquals(URIS[2], this.service.getCurrentItem().uri);
        assertTrue(this.service.isPlaying());
    }

    @Test
    public void aTrackThatEndsFollowsRepeatAndShuffle() {
        Playlist playlist = this.playlist("p", 2);
        this.service.setPlaylist(playlist);
        this.service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        this.send(this.service.getPlayAction(), 1);
        this.endTrack();
        // ONE_TRACK replays the same track, so the index stays 1 and playback continues.
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(this.service.isPlaying());

        this.service.setRepeatMode(Playlist.RepeatMode.OFF);
        this.endTrack();
        // With repeat OFF the end of the last track stops playback instead of wrapping to track 0.
        assertTrue(this.service.isStopped());

        // With two tracks, the track after index 1 under shuffle is expected to be index 0.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        this.send(this.service.getPlayAction(), 1);
        this.endTrack();
        assertEquals(URIS[0], this.service.getCurrentItem().uri);
        assertTrue(this.service.isPlaying());
    }

    @Test
    public void aBadIndexOrATrackThatFailsToPrepareStopsWithAnError() {
        ShadowMediaPlayer.addException(DataSource.toDataSource(URIS[1]), new IOException("unreachable"));
        this.service.setPlaylist(this.playlist("p", 2));
        this.send(this.service.getPlayAction(), 5);
        this.send(this.service.getPlayAction(), 1);
        assertTrue(this.service.isStopped());
        assertEquals(2, this.errors.size());
        // The second message is the playback_unable_to_play string formatted with the failing URI.
        assertEquals(this.context.getString(R.string.playback_unable_to_play, URIS[1]), this.errors.get(1));
    }

    @Test
    public void aPlayRequestForAnotherPlaylistLoadsItThroughItsManagerFirst() {
        Intent load = new Intent("load").setClassName(this.context, "Manager");
        Intent play = new Intent(this.service.getPlayAction(), null, this.context, AudioService.class)
                .putExtra(PREFIX + "extra.TRACK_INDEX", 1)
                .putExtra(PREFIX + "extra.PLAYLIST_ID", "other")
                .putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this.context, 0, load, PendingIntent.FLAG_IMMUTABLE));
        this.service.setPlaylist(this.playlist("p", 2));
        this.send(play);
        assertTrue(this.service.isPreparing());
        // The load intent is a service PendingIntent, so firing it shows up as the next started
        // service.
        assertEquals("load", shadowOf(this.context).getNextStartedService().getAction());

        Playlist other = this.playlist("other", 2);
        // onPlaylistLoaded is static; idling the looper lets the service pick up the loaded
        // playlist and play the requested track 1.
        AudioService.onPlaylistLoaded(other);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(other, this.service.getPlaylist());
        assertEquals(URIS[1], this.service.getCurrentItem().uri);
        assertTrue(this.service.isPlaying());
    }

    @Test
    public void aPlayRequestForTheHeldPlaylistEndsTheWaitForAnother() {
        Intent load = new Intent("load").setClassName(this.context, "Manager");
        Intent play = new Intent(this.service.getPlayAction(), null, this.context, AudioService.class)
                .putExtra(PREFIX + "extra.TRACK_INDEX", 1)
                .putExtra(PREFIX + "extra.PLAYLIST_ID", "late")
                .putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this.context, 0, load, PendingIntent.FLAG_IMMUTABLE));
        Playlist playlist = this.playlist("p", 2);
        this.service.setPlaylist(playlist);
        this.send(play);
        this.send(this.service.getPlayAction(), 0);

        AudioService.onPlaylistLoaded(this.playlist("late", 2));
        shadowOf(Looper.getMainLooper()).idle();
        // The service keeps its own playlist instance and keeps playing track 0 rather than
        // switching to the late playlist.
        assertSame(playlist, this.service.getPlaylist());
        assertEquals(URIS[0], this.service.getCurrentItem().uri);
        assertTrue(this.service.isPlaying());
    }
}
