/*
 * Stand-in for the stations' Shoutcast servers: a small radio server on this machine (localhost).
 * It serves a live stream of silence at /stream (with icy- headers), the playlists /radio.pls and
 * /radio.m3u naming that stream and the audio file, the files under its files folder (by default
 * src/main/assets, so /audio/silence.mp3 is the app's silent asset), and the Shoutcast status page
 * /7.html computed from its own stream connections and settings. /error answers 500, and so does
 * every path while failing is set.
 *
 * Command line: java -cp target/classes com.mivorio.dev666623.app848985.ShoutcastServer [port]
 * (port also from -Dradio.port, default 8000; files folder from -Dradio.files).
 */
package com.mivorio.dev666623.app848985;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ShoutcastServer {

    public static final int DEFAULT_PORT = 8000;
    public static final String STREAM_PATH = "/stream";
    public static final String AUDIO_PATH = "/audio/silence.mp3";

    // Settings: shown on 7.html (maxlisteners, bitrate, songtitle) and the files folder.
    public volatile int maxListeners = 32;
    public volatile int bitrate = 32;
    public volatile String songTitle = "Silence - Mivorio Radio";
    public volatile File filesDir = new File(System.getProperty("radio.files", "src/main/assets"));
    /** While set, every request is answered with 500. */
    public volatile boolean failing;

    private final int requestedPort;
    private HttpServer server;
    private ExecutorService executor;
    private volatile boolean running;
    private int currentListeners;
    private int peakListeners;
    private final Set<String> listenerAddresses = new HashSet<>();

    /** A server on the port of -Dradio.port, or 8000. */
    public ShoutcastServer() {
        this(Integer.getInteger("radio.port", DEFAULT_PORT));
    }

    /** A server on the given port; 0 takes a free one (see {@link #getPort()}). */
    public ShoutcastServer(int port) {
        this.requestedPort = port;
    }

    public static void main(String[] args) throws IOException {
        ShoutcastServer server = args.length > 0 ? new ShoutcastServer(Integer.parseInt(args[0])) : new ShoutcastServer();
        server.start();
        System.out.println("Radio server on " + server.getBaseUrl());
    }

    public void start() throws IOException {
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), this.requestedPort), 0);
        this.executor = Executors.newCachedThreadPool();
        this.server.setExecutor(this.executor);
        this.server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    ShoutcastServer.this.serve(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        this.running = true;
        this.server.start();
    }

    public void stop() {
        this.running = false;
        if (this.server != null) {
            this.server.stop(0);
            this.executor.shutdownNow();
            this.server = null;
        }
    }

    public int getPort() {
        return this.server.getAddress().getPort();
    }

    /** http://localhost:PORT, without a trailing slash. */
    public String getBaseUrl() {
        return "http://localhost:" + getPort();
    }

    public synchronized int getCurrentListeners() {
        return this.currentListeners;
    }

    /** The body of /7.html: currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle */
    public synchronized String getStatus() {
        return "<html><body>" + this.currentListeners + "," + (this.running ? 1 : 0) + "," + this.peakListeners + ","
                + this.maxListeners + "," + this.listenerAddresses.size() + "," + this.bitrate + "," + this.songTitle
                + "</body></html>";
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String base = getBaseUrl();
        if (this.failing || path.equals("/error")) {
            send(exchange, 500, "text/plain", "Internal Server Error".getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/7.html")) {
            send(exchange, 200, "text/html", getStatus().getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/radio.pls")) {
            String pls = "[playlist]\nNumberOfEntries=2\n"
                    + "File1=" + base + STREAM_PATH + "\nTitle1=" + this.songTitle + "\nLength1=-1\n"
                    + "File2=" + base + AUDIO_PATH + "\nTitle2=Silence\nLength2=1\nVersion=2\n";
            send(exchange, 200, "audio/x-scpls", pls.getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/radio.m3u")) {
            String m3u = "#EXTM3U\n#EXTINF:-1," + this.songTitle + "\n" + base + STREAM_PATH + "\n"
                    + "#EXTINF:1,Silence\n" + base + AUDIO_PATH + "\n";
            send(exchange, 200, "audio/x-mpegurl", m3u.getBytes(StandardCharsets.UTF_8));
        } else if (path.equals(STREAM_PATH)) {
            stream(exchange);
        } else {
            File file = new File(this.filesDir, path);
            if (!path.contains("..") && file.isFile()) {
                send(exchange, 200, path.endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream",
                        Files.readAllBytes(file.toPath()));
            } else {
                send(exchange, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** Silence without end, about one second of audio per second, until the client goes or the server stops. */
    private void stream(HttpExchange exchange) throws IOException {
        byte[] audio = Files.readAllBytes(new File(this.filesDir, AUDIO_PATH).toPath());
        synchronized (this) {
            this.currentListeners++;
            this.peakListeners = Math.max(this.peakListeners, this.currentListeners);
            this.listenerAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().set("icy-name", "Mivorio Radio");
            exchange.getResponseHeaders().set("icy-genre", "Silence");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(this.bitrate));
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            int piece = audio.length / 10;
            while (this.running) {
                for (int offset = 0; offset + piece <= audio.length && this.running; offset += piece) {
                    out.write(audio, offset, piece);
                    out.flush();
                    Thread.sleep(100);
                }
            }
        } catch (InterruptedException e) {
            // the server is stopping
        } finally {
            synchronized (this) {
                this.currentListeners--;
            }
        }
    }
}
