package com.mivorio.dev666623.app848985;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads one audio cache map from its file on the IntentService worker thread, as AudioCacheSaver
 * saves one, and registers it with AudioCacheService under the file's name. It reports the outcome
 * as a local LOADED, FILE_NOT_FOUND, CANCELLED or ERROR broadcast, each carrying the extras of the
 * request intent.
 */
public class AudioCacheLoader
        extends IntentService {

    private LocalBroadcastManager broadcastManager;
    private DownloadTask downloadTask;

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load still running on the worker thread sees this flag and stops at its next check.
        if (downloadTask != null) {
            downloadTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev666623.app848985.extra.FILENAME");
        String result = "ERROR";
        if (filename != null && filename.length() > 0) {
            AudioCacheMap map = new AudioCacheMap();
            downloadTask = new CancellationFlag();
            try {
                map.load(this, filename, downloadTask);
                if (downloadTask.isCancelled()) {
                    result = "CANCELLED";
                } else {
                    // Registered before LOADED goes out, so the service finds it under the name.
                    AudioCacheService.registerCache(filename, map);
                    result = "LOADED";
                }
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev666623.app848985.AudioCacheLoader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(intent.getExtras());
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
