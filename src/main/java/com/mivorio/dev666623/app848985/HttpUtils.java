package com.mivorio.dev666623.app848985;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * HTTP through HttpURLConnection: opening a connection and downloading its body into a file.
 */
public final class HttpUtils {

    /** Follows a download; the download stops when onProgress answers true (cancelled). */
    public interface ProgressListener {
        /** Called after each chunk and at the end with the bytes read so far; true cancels. */
        boolean onProgress(long progressBytes);

        /** The length the server gave, or -1. Called before the first byte is read. */
        void setTotalBytes(long totalBytes);

        /** Bytes between two onProgress calls. */
        int getChunkSize();
    }

    private HttpUtils() {
    }

    /**
     * A GET connection to uri with the given Accept header and User-Agent (either may be null)
     * and timeouts in milliseconds. The request is sent when the caller first reads the response.
     */
    public static HttpURLConnection openConnection(String uri, String acceptHeader, String userAgent, int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        return connection;
    }

    /** Whether the response's content type (without its parameters) is one of mimeTypes. */
    public static boolean hasContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        int semicolon = contentType.indexOf(';');
        if (semicolon >= 0) {
            contentType = contentType.substring(0, semicolon);
        }
        for (String mimeType : mimeTypes) {
            if (mimeType.equalsIgnoreCase(contentType.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the response body into toFile, telling listener (may be null) the progress. An error
     * response throws (FileNotFoundException for 404). On an error or a cancel the partial file
     * is deleted.
     */
    public static void download(HttpURLConnection connection, File toFile, ProgressListener listener) throws IOException {
        try {
            InputStream in = connection.getInputStream();
            if (listener != null) {
                listener.setTotalBytes(connection.getContentLength());
            }
            boolean complete = false;
            OutputStream out = new FileOutputStream(toFile);
            try {
                byte[] buffer = new byte[8192];
                long progress = 0;
                long reported = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progress += count;
                    if (listener != null && progress - reported >= listener.getChunkSize()) {
                        reported = progress;
                        if (listener.onProgress(progress)) {
                            return;
                        }
                    }
                }
                complete = listener == null || !listener.onProgress(progress);
            } finally {
                out.close();
                in.close();
                if (!complete) {
                    toFile.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
