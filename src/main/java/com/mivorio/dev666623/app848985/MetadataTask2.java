package com.mivorio.dev666623.app848985;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The Shoutcast status of a live stream, read from the page 7.html of the stream's server
 * (scheme://host:port of the stream URL), whose body holds
 * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle.
 * On the main thread the listener gets onResult with what the page says or, when the lookup
 * fails, onError with the stream URL and a code (-1 server not reached, -3 no status page) and
 * then onResult with {@link StreamInfo#empty()}.
 */
public class MetadataTask2 extends MetadataTask<String, StreamInfo> {

    private static final int ERROR_UNREACHABLE = -1;
    private static final int ERROR_MALFORMED = -3;

    public interface ResultListener {
        void onResult(StreamInfo streamInfo);

        void onError(String url, int code);
    }

    private final ResultListener listener;
    private String url;
    private int error;

    public MetadataTask2(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        this.url = urls[0];
        String page;
        try {
            page = readStatusPage(this.url);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            this.error = ERROR_MALFORMED;
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            this.error = ERROR_UNREACHABLE;
            return null;
        }
        // The song title, the last field, may hold commas itself.
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        try {
            if (fields.length == 7) {
                return new StreamInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                        Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                        Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        this.error = ERROR_MALFORMED;
        return null;
    }

    @Override
    protected void onPostExecute(StreamInfo streamInfo) {
        if (streamInfo == null) {
            this.listener.onError(this.url, this.error);
            streamInfo = StreamInfo.empty();
        }
        this.listener.onResult(streamInfo);
    }

    private static String readStatusPage(String streamUrl) throws IOException {
        URL stream = new URL(streamUrl);
        URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        // A Shoutcast server answers 7.html to browsers only; other clients get the stream.
        HttpURLConnection connection = HttpUtils.openConnection(status.toString(), null, "Mozilla/5.0", 10000, 10000);
        try {
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            return body.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
