package com.mivorio.dev666623.app848985;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of an asset file, from the descriptor that AssetManager.openFd gave for
 * "playlist folder/uri"; the task closes the descriptor.
 */
public class AssetInfoTask extends FileTagsTask<AssetFileDescriptor> {

    public AssetInfoTask(InfoCallback callback) {
        super(callback);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor descriptor) throws IOException {
        try {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
        } finally {
            descriptor.close();
        }
    }
}
