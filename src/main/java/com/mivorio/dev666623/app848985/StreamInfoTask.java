package com.mivorio.dev666623.app848985;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** The tags of a remote audio file, read from its URL. */
public class StreamInfoTask extends FileTagsTask<String> {

    public StreamInfoTask(InfoCallback callback) {
        super(callback);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String url) {
        // The form with headers is the one that opens http(s) URLs; the other takes a file path.
        retriever.setDataSource(url, new HashMap<String, String>());
    }
}
