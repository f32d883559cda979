/*
 * Tests the three metadata tasks: MetadataTask2 reads a stream server's status, AssetInfoTask
 * reads tags from an asset, and StreamInfoTask reads tags from a remote file. Each listener
 * records what it receives in calls, and the tests check the count and order. await blocks on the
 * task's result for up to ten seconds, then idles the main looper so the callbacks that run there
 * are delivered; the listeners assert they are called on the main looper. The servers are a
 * ShoutcastServer whose status fields are set before it starts and a bare HttpServer that serves a
 * page with no status.
 */
package com.mivorio.dev666623.app848985;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MetadataTaskTest {

    /**
     * Not started here; each test sets the status fields first, since they must be in place before
     * start().
     */
    private final ShoutcastServer server = new ShoutcastServer(0);
    /** What the listeners were told, in order ("error URL CODE" or the result). */
    private final List<Object> calls = new ArrayList<>();

    @After
    public void tearDown() {
        this.server.stop();
    }

    private void await(AsyncTask<?, ?, ?> task) throws Exception {
        // Throws TimeoutException if the background work takes longer than ten seconds; only then
        // is the main looper idled.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void lookUpStatus(String streamUrl) throws Exception {
        // Errors are recorded as "error URL CODE" strings so the URL and code can be compared in
        // one assertion.
        await(new MetadataTask2(new MetadataTask2.ResultListener() {
            @Override
            public void onResult(StreamInfo streamInfo) {
                assertSame(Looper.getMainLooper(), Looper.myLooper());
                MetadataTaskTest.this.calls.add(streamInfo);
            }

            @Override
            public void onError(String url, int code) {
                MetadataTaskTest.this.calls.add("error " + url + " " + code);
            }
        }).execute(streamUrl));
    }

    /**
     * Shared by the asset and remote tag tests; it records the TrackInfo, or null when no tags
     * could be read.
     */
    private final InfoCallback tagsCallback = new InfoCallback() {
        @Override
        public void onTrackInfo(TrackInfo trackInfo) {
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            MetadataTaskTest.this.calls.add(trackInfo);
        }
    };

    @Test
    public void statusLookupReturnsWhatTheServerServes() throws Exception {
        this.server.maxListeners = 50;
        this.server.bitrate = 128;
        this.server.songTitle = "Artist, The - Song";
        this.server.start();

        lookUpStatus(this.server.getBaseUrl() + ShoutcastServer.STREAM_PATH);

        assertEquals(1, this.calls.size());
        StreamInfo info = (StreamInfo) this.calls.get(0);
        assertEquals(1, info.online);
        // No client has connected to the stream, so all the listener counts are 0; only the
        // configured maximum, bitrate and title are non-zero.
        assertEquals(0, info.currentListeners);
        assertEquals(0, info.uniqueListeners);
        assertEquals(0, info.peakListeners);
        assertEquals(50, info.maxListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Artist, The - Song", info.getSongTitle());
    }

    @Test
    public void unreachableOrMalformedServerGivesTheErrorThenEmptyInfo() throws Exception {
        this.server.start();
        // The URL is taken while the server runs so it carries a real port, then the server is
        // stopped so the address refuses connections.
        String stopped = this.server.getBaseUrl() + ShoutcastServer.STREAM_PATH;
        this.server.stop();
        lookUpStatus(stopped);

        // Binds to loopback on a free port; backlog 0 means the system default.
        HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        other.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                byte[] body = "<html><body>no status here</body></html>".getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        other.start();
        String malformed = "http://localhost:" + other.getAddress().getPort() + "/stream";
        try {
            lookUpStatus(malformed);
        } finally {
            // Stops the extra server even if the lookup throws, so the port is released.
            other.stop(0);
        }

        assertEquals(4, this.calls.size());
        assertEquals("error " + stopped + " -1", this.calls.get(0));
        assertSame(StreamInfo.empty(), this.calls.get(1));
        // The unreachable server and the page without status report different error codes, -1 and
        // -3.
        assertEquals("error " + malformed + " -3", this.calls.get(2));
        assertSame(StreamInfo.empty(), this.calls.get(3));
    }

    @Test
    public void assetLookupReturnsTheFilesTags() throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("audio/silence.mp3");
        // The shadow retriever keys metadata by data source, so this entry is found only if
        // AssetInfoTask passes the same descriptor, offset and length.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Quiet");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Nobody");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");

        await(new AssetInfoTask(this.tagsCallback).execute(afd));

        TrackInfo info = (TrackInfo) this.calls.get(0);
        assertEquals("Quiet", info.album);
        assertEquals("Nobody", info.artist);
        assertEquals("2001", info.year);
    }

    @Test
    public void unreadableRemoteFileGivesNoTags() throws Exception {
        String url = "http://localhost:1/audio/missing.mp3";
        // Port 1 is not contacted; the shadow retriever throws for this URL, and the task must
        // report exactly one null result.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url), new IllegalArgumentException());

        await(new StreamInfoTask(this.tagsCallback).execute(url));

        assertEquals(1, this.calls.size());
        assertNull(this.calls.get(0));
    }
}
