package com.mivorio.dev666623.app848985;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads album, artist and year of one audio file through MediaMetadataRetriever, and hands them,
 * or null when the file cannot be read, to its callback on the main thread.
 */
abstract class FileTagsTask<Params> extends MetadataTask<Params, TrackInfo> {

    private final InfoCallback callback;

    FileTagsTask(InfoCallback callback) {
        this.callback = callback;
    }

    /** Points the retriever at the file. */
    abstract void setDataSource(MediaMetadataRetriever retriever, Params source) throws IOException;

    @Override
    protected TrackInfo doInBackground(Params... sources) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            this.setDataSource(retriever, sources[0]);
            return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        this.callback.onTrackInfo(trackInfo);
    }
}
