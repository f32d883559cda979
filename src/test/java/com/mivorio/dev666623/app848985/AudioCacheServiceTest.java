/*
 * Tests AudioCacheService against a local ShoutcastServer, reaching it through the binder that
 * bindAndSelect unwraps. The service only starts helper intents; the await loop repeatedly drains
 * them into one instance per helper class, idles the main looper and polls a condition. Local
 * broadcasts collect in a list that the checks scan. Each test therefore drives the service, then
 * awaits a state or broadcast, then asserts. tearDown destroys every built service, stops the
 * server and clears the static cache registration so the next test starts unregistered.
 */
package com.mivorio.dev666623.app848985;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Drives AudioCacheService as a screen does, through the binder it hands out. The test plays the
 * system's part: it runs the helper services the cache service starts (FileDownloader,
 * AudioCacheLoader, AudioCacheSaver, AudioCacheUpdater), one instance per class, and keeps every
 * other started intent.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Cache file name selected on every bound service; the tests look for it with
     * getFileStreamPath.
     */
    private static final String FILE = "audio_cache.dat";
    /**
     * Prefix of the service's broadcast actions; a full action is this plus ERROR, SAVED or
     * DELETED.
     */
    private static final String BROADCAST = "com.mivorio.dev666623.app848985.AudioCache.broadcast.";
    private static final String EXTRA = "com.mivorio.dev666623.app848985.extra.";

    /**
     * Serves the finite audio file, the endless stream and the /error path; every test URI is
     * built from getBaseUrl.
     */
    private final ShoutcastServer server = new ShoutcastServer(0);
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keys are the helper class names; a value stays null until that helper's first intent, and
     * then the one instance is reused. containsKey is what tells a helper intent from any other
     * start.
     */
    private final Map<String, Service> helpers = new HashMap<>();
    /**
     * Started intents for classes that are not helpers, such as the PLAY intent that an autoplay
     * PendingIntent sends.
     */
    private final List<Intent> otherStarts = new ArrayList<>();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Every service bindAndSelect built, including the one savedCacheMapLoadsBack replaces, so
     * tearDown reaches them all.
     */
    private final List<AudioCacheService> created = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AudioCacheServiceTest.this.broadcasts.add(intent);
        }
    };
    /**
     * Reassigned when a test simulates a later run of the app.
     */
    private AudioCacheService cacheService;

    @Before
    public void setUp() throws Exception {
        // Robolectric otherwise reports its default storage state to the code under test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        this.server.start();
        for (Class<?> helper : new Class<?>[] {FileDownloader.class, AudioCacheLoader.class,
                AudioCacheSaver.class, AudioCacheUpdater.class}) {
            // Null marks the class as a helper that has not been built yet.
            this.helpers.put(helper.getName(), null);
        }
        IntentFilter filter = new IntentFilter();
        // LocalBroadcastManager drops an intent that carries a category this filter lacks, so the
        // default category is added.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"ERROR", "SAVED", "DELETED"}) {
            filter.addAction(BROADCAST + name);
        }
        // Registered before the service is created, so broadcasts sent while it loads are also
        // collected.
        LocalBroadcastManager.getInstance(this.app).registerReceiver(this.receiver, filter);
        this.cacheService = bindAndSelect();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test: its receivers go with the services.
        LocalBroadcastManager.getInstance(this.app).unregisterReceiver(this.receiver);
        for (AudioCacheService service : this.created) {
            service.onDestroy();
        }
        this.server.stop();
        // The registration is static, so it would otherwise carry into the next test.
        AudioCacheService.registerCache(FILE, null);
    }

    /** What a screen does: bind, take the service from the binder, select the cache file. */
    private AudioCacheService bindAndSelect() {
        Intent intent = new Intent(this.app, AudioCacheService.class);
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class, intent).create().get();
        this.created.add(service);
        // The test works with whatever instance the binder hands out, as a screen would.
        AudioCacheService bound = (AudioCacheService) ((ServiceBinder) service.onBind(intent)).service.get();
        // Must run before any cache call; it names the file the service loads from and saves to.
        bound.setCurrentFile(FILE);
        return bound;
    }

    @SuppressWarnings("unchecked")
    private void runStartedServices() throws Exception {
        Intent intent;
        // Robolectric queues every startService intent; this drains the queue in order, including
        // intents that helpers start while handling earlier ones.
        while ((intent = shadowOf(this.app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (!this.helpers.containsKey(name)) {
                this.otherStarts.add(intent);
                continue;
            }
            Service helper = this.helpers.get(name);
            if (helper == null) {
                // The first intent for a helper is also its creation intent.
                helper = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create().get();
                this.helpers.put(name, helper);
            }
            // An IntentService hands the intent to its worker thread.
            helper.onStartCommand(intent, 0, 1);
        }
    }

    private void await(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms for at most 10 seconds; a condition that holds on the third round
        // returns after about 60 ms.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            runStartedServices();
            // Delivers work and broadcasts posted to the main thread before the condition is
            // checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
        }
        throw new AssertionError("timed out");
    }

    private Callable<Boolean> stateIs(final String uri, final CacheItem.CacheState state) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AudioCacheServiceTest.this.cacheService.getCacheItem(uri).state == state;
            }
        };
    }

    private Callable<Boolean> broadcast(final String name) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Any matching broadcast received since setUp counts, including one from an
                // earlier step of the same test.
                for (Intent intent : AudioCacheServiceTest.this.broadcasts) {
                    if (intent.getAction().equals(BROADCAST + name)) {
                        return true;
                    }
                }
                return false;
            }
        };
    }

    private String audioUri() {
        return this.server.getBaseUrl() + ShoutcastServer.AUDIO_PATH;
    }

    @Test
    public void downloadEndsDownloadedWithTheFileInPlaceAndTheCacheSaved() throws Exception {
        String uri = audioUri();
        assertTrue(this.cacheService.startDownload(uri));
        // SAVED follows the finished download, so the state and file checks below are already
        // settled.
        await(broadcast("SAVED"));

        CacheItem item = this.cacheService.getCacheItem(uri);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.available);
        // The path is relative to the module directory, which the test run uses as its working
        // directory.
        assertArrayEquals(Files.readAllBytes(new File("src/main/assets" + ShoutcastServer.AUDIO_PATH).toPath()),
                Files.readAllBytes(new File(this.cacheService.getCachedPath(uri)).toPath()));
        assertTrue(this.app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void aDownloadOfACachedFileEndsTheForegroundItStarted() throws Exception {
        String uri = audioUri();
        this.cacheService.startDownload(uri);
        await(broadcast("SAVED"));

        // Asking again for a cached file still returns true, and the service must not stay in the
        // foreground.
        assertTrue(this.cacheService.startDownload(uri));

        assertTrue(shadowOf(this.cacheService).isForegroundStopped());
    }

    @Test
    public void downloadThenPlayFiresItsPendingIntent() throws Exception {
        Intent play = new Intent("com.mivorio.dev666623.app848985.audio.action.PLAY")
                .setClassName(this.app, "com.mivorio.dev666623.app848985.AudioService");
        // An immutable PendingIntent with a fresh request code, so it does not match any earlier
        // one.
        PendingIntent autoplay = PendingIntent.getService(this.app, IdGenerator.nextId(), play, PendingIntent.FLAG_IMMUTABLE);

        assertTrue(this.cacheService.download(audioUri(), false, true, autoplay));
        await(stateIs(audioUri(), CacheItem.CacheState.DOWNLOADED));
        // The started intent from the PendingIntent may arrive after the state change, so the
        // queue is drained once more.
        runStartedServices();

        // Exactly one non-helper start is expected, the PLAY intent.
        assertEquals(1, this.otherStarts.size());
        assertEquals(play.getAction(), this.otherStarts.get(0).getAction());
    }

    @Test
    public void cancelStopsTheDownloadAndDropsThePartialFile() throws Exception {
        // The stream never ends, so the download stays DOWNLOADING until it is cancelled.
        String uri = this.server.getBaseUrl() + ShoutcastServer.STREAM_PATH;
        this.cacheService.startDownload(uri);
        await(stateIs(uri, CacheItem.CacheState.DOWNLOADING));
        final File partial = new File(this.cacheService.getCachedPath(uri));
        // Waits until the downloader has written something, so the test can later see the partial
        // file removed.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return partial.exists();
            }
        });

        this.cacheService.cancelDownload(uri);
        await(stateIs(uri, CacheItem.CacheState.CANCELLED));
        // The stream has no end: the downloader returns when the server goes, and drops its file.
        this.server.stop();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !partial.exists();
            }
        });
        assertFalse(this.cacheService.isCached(uri));
    }

    @Test
    public void deleteRemovesTheCachedCopy() throws Exception {
        String uri = audioUri();
        this.cacheService.startDownload(uri);
        await(stateIs(uri, CacheItem.CacheState.DOWNLOADED));
        File copy = new File(this.cacheService.getCachedPath(uri));

        assertTrue(this.cacheService.deleteCachedFile(uri));
        await(broadcast("DELETED"));

        assertFalse(copy.exists());
        assertFalse(this.cacheService.isCached(uri));
        // After deletion the item falls back to READY rather than disappearing.
        assertEquals(CacheItem.CacheState.READY, this.cacheService.getCacheItem(uri).state);
    }

    @Test
    public void failingDownloadReportsTheError() throws Exception {
        String uri = this.server.getBaseUrl() + "/error";
        this.cacheService.startDownload(uri);
        await(stateIs(uri, CacheItem.CacheState.ERROR));

        boolean reported = false;
        for (Intent intent : this.broadcasts) {
            // String.valueOf turns a missing extra into the text "null", so contains cannot throw.
            reported |= intent.getAction().equals(BROADCAST + "ERROR") && String.valueOf(intent.getStringExtra(EXTRA + "ERROR_MESSAGE")).contains("500");
        }
        assertTrue(reported);
    }

    @Test
    public void savedCacheMapLoadsBack() throws Exception {
        String uri = audioUri();
        // Marks the item cached by hand, so only the save and load path is exercised.
        this.cacheService.setAvailable(uri, true);
        this.cacheService.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
        // Sends the save action straight to the service, as a started intent would.
        this.cacheService.onStartCommand(new Intent("com.mivorio.dev666623.app848985.AudioCache.action.SAVE_CACHE"), 0, 1);
        await(broadcast("SAVED"));

        // A later run of the app: nothing registered, a new service loads the file.
        this.cacheService.onDestroy();
        // Clears the static registration, so the new service must read the saved file.
        AudioCacheService.registerCache(FILE, null);
        this.cacheService = bindAndSelect();
        // The load runs in a helper, so the test waits for it.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AudioCacheServiceTest.this.cacheService.isCached(audioUri());
            }
        });
        assertEquals(CacheItem.CacheState.DOWNLOADED, this.cacheService.getCacheItem(uri).state);
    }
}
