/*
 * Tests Radio242288's playlist manager by calling onHandleIntent with the LOAD, EXPAND and CANCEL
 * intents its screen sends, recording each broadcast's name suffix in order. Manager rewrites the
 * station URLs in the string arrays to point at a local ShoutcastServer, using static fields that
 * setUp fills before the service is created. The current playlist is static state on
 * Radio242288_PlaylistManager, so setUp clears it before each test. handle idles the main looper
 * and returns the manager's resulting status; expand first installs the screen's empty playlist,
 * and the expansion fills it from the arrays.
 */
package com.mivorio.dev666623.app848985;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Radio242288's playlist manager, sent the intents its screen sends. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Actions and broadcasts carry this station's prefix, while extras use the prefix shared by
     * all playlist managers.
     */
    private static final String PREFIX = "com.mivorio.dev666623.app848985.Radio242288.PlaylistManager.";
    private static final String EXTRA = "com.mivorio.dev666623.app848985.PlaylistManager.extra.";
    /**
     * The saved playlist file is read and written under this name in the manager's files folder.
     */
    private static final String FILENAME = "Radio242288_playlist.json";
    private static final String SCREEN = "com.mivorio.dev666623.app848985.Radio242288";

    /** The manager with the station's server URLs pointed at the stand-in's port. */
    public static class Manager extends Radio242288_PlaylistManager {
        /**
         * Static because Robolectric creates the service itself, so the URLs must be set before
         * create().
         */
        static String baseUrl;
        static String playlistPath;

        @Override
        public Resources getResources() {
            // Only getStringArray is changed; every other resource lookup goes to a new Resources
            // built on the same assets, metrics and configuration.
            Resources res = super.getResources();
            return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    String[] values = super.getStringArray(id);
                    for (int i = 0; i < values.length; i++) {
                        values[i] = values[i].replace("http://localhost:8000", Manager.baseUrl).replace("/radio.pls", Manager.playlistPath);
                    }
                    return values;
                }
            };
        }
    }

    private final ShoutcastServer server = new ShoutcastServer(0);
    private final List<String> broadcasts = new ArrayList<>();
    private Manager manager;

    @Before
    public void setUp() throws Exception {
        this.server.start();
        Manager.baseUrl = this.server.getBaseUrl();
        Manager.playlistPath = "/radio.pls";
        // The current playlist is static and would otherwise carry over from the previous test.
        Radio242288_PlaylistManager.setCurrentPlaylist(null);
        this.manager = Robolectric.buildService(Manager.class).create().get();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(this.manager).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the suffix, so a saved playlist is recorded as "PLAYLIST_SAVED" and
                // the whole list reads like "[PLAYLIST_EXPANDED, PLAYLIST_SAVED]".
                PlaylistManagerTest.this.broadcasts.add(intent.getAction().substring((PREFIX + "broadcast.").length()));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        this.server.stop();
    }

    private Intent intent(String action) {
        // The intent is passed straight to this manager's methods, so its component is never used
        // to route it.
        Intent intent = new Intent(PREFIX + "action." + action, (Uri) null, this.manager, Radio242288_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", FILENAME);
        return intent;
    }

    private Intent load() {
        // Max age of one day: 86,400,000 ms.
        return intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
    }

    /** The playlist as the screen hands it over before EXPAND: its tracks come from the arrays. */
    private Intent expand() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this.manager);
        expander.storageName = "Radio242288/radio_playlist_848985_666623_242288";
        expander.ownerName = SCREEN;
        // The installed playlist has an owner and a storage folder but no tracks; EXPAND adds them
        // from the resource ids below and saves the result.
        Radio242288_PlaylistManager.setCurrentPlaylist(expander.build());
        return intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Radio242288_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio242288_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio242288_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio242288_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private PlaylistStatus handle(Intent intent) {
        this.manager.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // The status is read after the looper idles, so the broadcasts posted by the handler are
        // already recorded.
        return Radio242288_PlaylistManager.getStatus(this.manager);
    }

    @Test
    public void loadOfAMissingFileReportsNotFound() {
        assertEquals(PlaylistStatus.NOT_FOUND, handle(load()));
        // A missing file sends only PLAYLIST_NOT_LOADED and no ERROR.
        assertEquals("[PLAYLIST_NOT_LOADED]", this.broadcasts.toString());
    }

    @Test
    public void expandAddsThePlaylistsEntriesAndSavesIt() throws Exception {
        assertEquals(PlaylistStatus.SAVED, handle(expand()));

        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", this.broadcasts.toString());
        Playlist playlist = Radio242288_PlaylistManager.getCurrentPlaylist();
        assertEquals(SCREEN, playlist.id);
        assertEquals("Radio242288/radio_playlist_848985_666623_242288", playlist.folder);
        String base = this.server.getBaseUrl();
        // Five entries in this order; one takes its title from the server's song title.
        String[][] expected = {
            {"Radio 242288 live", base + "/stream", "STREAM"},
            {"Quiet hour", "silence.mp3", "ASSET"},
            {"Quiet hour (download)", base + "/audio/silence.mp3", "REMOTE"},
            {this.server.songTitle, base + "/stream", "STREAM"},
            {"Silence", base + "/audio/silence.mp3", "REMOTE"},
        };
        assertEquals(expected.length, playlist.size());
        for (int i = 0; i < expected.length; i++) {
            AudioItem item = playlist.getItem(i);
            assertEquals(expected[i][0], item.title);
            assertEquals(expected[i][1], item.uri);
            assertEquals(expected[i][2], item.type.name());
        }
    }

    @Test
    public void savedPlaylistLoadsBackWhole() throws Exception {
        handle(expand());
        // The JSON is taken before the playlist is cleared, so the load must rebuild an identical
        // playlist from the saved file.
        String saved = Radio242288_PlaylistManager.getCurrentPlaylist().toJson().toString();
        Radio242288_PlaylistManager.setCurrentPlaylist(null);

        assertEquals(PlaylistStatus.FRESH, handle(load()));

        assertTrue(this.broadcasts.toString().endsWith("PLAYLIST_LOADED]"));
        assertEquals(saved, Radio242288_PlaylistManager.getCurrentPlaylist().toJson().toString());
    }

    @Test
    public void aSavedFileOlderThanTheMaxAgeIsStale() {
        handle(expand());
        // The saved file is backdated two days, beyond the one-day MAX_AGE_MILLISECS, so LOAD
        // reports STALE and leaves the current playlist null.
        new File(this.manager.getFilesDir(), FILENAME).setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        Radio242288_PlaylistManager.setCurrentPlaylist(null);

        assertEquals(PlaylistStatus.STALE, handle(load()));

        assertTrue(this.broadcasts.toString().endsWith("PLAYLIST_NOT_LOADED]"));
        assertNull(Radio242288_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void aServerErrorEndsTheExpansionWithAnError() {
        // Set before expand() so every request the expansion makes fails.
        this.server.failing = true;
        Intent intent = expand();
        Playlist old = Radio242288_PlaylistManager.getCurrentPlaylist();

        assertEquals(PlaylistStatus.ERROR_EXPANDING, handle(intent));

        assertEquals("[ERROR]", this.broadcasts.toString());
        // The failed expansion must leave the very same playlist instance in place that expand()
        // installed.
        assertSame(old, Radio242288_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void aCancelStopsTheRunningExpansion() throws Exception {
        // The station's playlist is then the endless stream, so the download runs until cancelled.
        Manager.playlistPath = ShoutcastServer.STREAM_PATH;
        final Intent intent = expand();
        Playlist old = Radio242288_PlaylistManager.getCurrentPlaylist();
        // The expansion blocks on the stream, so it runs on a separate thread while CANCEL is sent
        // from the test thread.
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                PlaylistManagerTest.this.manager.onHandleIntent(intent);
            }
        });
        worker.start();
        // Waits until the server counts a listener, meaning the download has connected, so the
        // cancel hits an expansion that is already running.
        while (this.server.getCurrentListeners() == 0) {
            Thread.sleep(20);
        }

        this.manager.onStartCommand(intent("CANCEL"), 0, 1);
        // Waits at most ten seconds, then idles the looper so the ERROR broadcast is delivered
        // before the assertions.
        worker.join(10000);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Radio242288_PlaylistManager.getStatus(this.manager));
        assertEquals("[ERROR]", this.broadcasts.toString());
        assertSame(old, Radio242288_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void anExpansionAfterACancelIsReportedCancelledOnce() {
        // CANCEL arrives before any expansion; the next EXPAND must report CANCELLED_EXPANDING
        // with a single ERROR broadcast.
        this.manager.onStartCommand(intent("CANCEL"), 0, 1);

        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, handle(expand()));

        assertEquals("[ERROR]", this.broadcasts.toString());
    }
}
