/*
 * Runs FileDownloader against a ShoutcastServer on a free local port, calling onHandleIntent
 * directly on the test thread and recording the DOWNLOADED and ERROR local broadcasts it sends.
 * handle idles the main looper after the call and returns the last broadcast received. The tests
 * check that a download lands in the service's cache folder with the asset's bytes, and that a
 * server error or a refused content type broadcasts an error and leaves no file.
 */
package com.mivorio.dev666623.app848985;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    /**
     * Broadcast actions are this prefix plus "DOWNLOADED" or "ERROR"; extras use the generic
     * prefix below.
     */
    private static final String BROADCAST = "com.mivorio.dev666623.app848985.FileDownloader.broadcast.";
    private static final String EXTRA = "com.mivorio.dev666623.app848985.extra.";

    /**
     * Port 0 makes the system pick a free port; getBaseUrl reports it once the server has started.
     */
    private final ShoutcastServer server = new ShoutcastServer(0);
    private final List<Intent> broadcasts = new ArrayList<>();
    private FileDownloader downloader;
    private File dir;

    @Before
    public void setUp() throws Exception {
        this.server.start();
        this.downloader = Robolectric.buildService(FileDownloader.class).create().get();
        // Files are written into the service's own cache folder, which the tests then inspect.
        this.dir = this.downloader.getCacheDir();
        IntentFilter filter = new IntentFilter();
        // A filter matches an intent only if it holds every category the intent carries, so
        // DEFAULT is added for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"DOWNLOADED", "ERROR"}) {
            filter.addAction(BROADCAST + name);
        }
        LocalBroadcastManager.getInstance(this.downloader).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                FileDownloaderTest.this.broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        this.server.stop();
    }

    /**
     * TO_PATH names a folder; the file name comes from the URL's last segment, so
     * "/audio/silence.mp3" becomes silence.mp3 in that folder.
     */
    private Intent download(String path) {
        Intent intent = new Intent(this.downloader, FileDownloader.class);
        intent.putExtra(EXTRA + "FROM_URI", this.server.getBaseUrl() + path);
        intent.putExtra(EXTRA + "TO_PATH", this.dir.getAbsolutePath());
        return intent;
    }

    private Intent handle(Intent intent) {
        this.downloader.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // Assumes at least one broadcast was received; if none was, get(-1) throws
        // IndexOutOfBoundsException.
        return this.broadcasts.get(this.broadcasts.size() - 1);
    }

    @Test
    public void downloadsTheFileIntoTheFolder() throws Exception {
        Intent done = handle(download("/audio/silence.mp3"));

        assertEquals(BROADCAST + "DOWNLOADED", done.getAction());
        File file = new File(this.dir, "silence.mp3");
        // In the DOWNLOADED broadcast, TO_PATH holds the full path of the saved file, not the
        // folder that was requested.
        assertEquals(file.getAbsolutePath(), done.getStringExtra(EXTRA + "TO_PATH"));
        // The relative path resolves against the JVM's working directory, so this expects the
        // module root; the server serves the same bytes for that path.
        assertArrayEquals(Files.readAllBytes(new File("src/main/assets/audio/silence.mp3").toPath()),
                Files.readAllBytes(file.toPath()));
    }

    @Test
    public void serverErrorOrUnacceptableTypeBroadcastsErrorAndKeepsNoFile() {
        // The server answers "/error" with an error response, and no partial file may remain
        // afterwards.
        Intent error = handle(download("/error"));
        assertEquals(BROADCAST + "ERROR", error.getAction());
        assertFalse(new File(this.dir, "error").exists());

        Intent typed = download("/radio.pls");
        // The .pls response's type is on the refusal list, so the download is rejected with a
        // fixed message and nothing is saved.
        typed.putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Collections.singletonList("audio/x-scpls")));
        assertEquals("Unacceptable content-type.", handle(typed).getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertFalse(new File(this.dir, "radio.pls").exists());
    }
}
