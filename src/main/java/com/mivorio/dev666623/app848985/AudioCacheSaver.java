/*
 * Saves an audio cache map to its file on a background worker thread and reports the outcome
 * through local broadcasts. For each start, onStartCommand runs on the main thread: it counts the
 * start in pendingCount, puts the service in the foreground with a low-importance notification on
 * Android O and later, and for the CANCEL action flags the DownloadTask of the save in progress.
 * It then hands the intent to IntentService, which queues it for onHandleIntent. onHandleIntent
 * looks up the map for the filename through AudioCacheService, saves it under a fresh
 * CancellationFlag, and broadcasts CANCELLED, SAVED or ERROR with the request's extras copied.
 * Each handled request ends in finishRequest, which drops the notification once the count reaches
 * zero, and onDestroy flags any running save.
 */
package com.mivorio.dev666623.app848985;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

public class AudioCacheSaver
        extends IntentService {

    /**
     * The channel id and notification id hold the same values AudioCacheUpdater uses, so both
     * services post under one channel and one notification id.
     */
    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;

    private LocalBroadcastManager broadcastManager;
    /**
     * Set by the worker thread in onHandleIntent and read on the main thread by onStartCommand and
     * onDestroy, which flag it to cancel the save in progress.
     */
    private DownloadTask downloadTask;
    private boolean isForeground;
    // Starts handed to the superclass and not yet handled; guarded by this, like isForeground.
    private int pendingCount;

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O (API 26), and this runs on every service
        // creation with the same channel id.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    channelId,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    @Override
    public void onDestroy() {
        // Flags a save still running on the worker thread and removes the foreground notification
        // even if requests are still counted.
        if (downloadTask != null) {
            downloadTask.cancel();
            downloadTask = null;
        }
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL start has already done its work in onStartCommand.
        if ("com.mivorio.dev666623.app848985.AudioCacheSaver.action.CANCEL".equals(intent.getAction())) {
            finishRequest();
            return;
        }
        String filename = intent.getStringExtra("com.mivorio.dev666623.app848985.extra.FILENAME");

        boolean success = false;
        // A null map, or a null or empty filename, leaves success false and ends in the ERROR
        // broadcast below.
        AudioCacheMap map = AudioCacheService.getCache(filename);
        if (map != null) {
            if (filename != null && filename.length() > 0) {
                downloadTask = new CancellationFlag();
                try {
                    map.save(this, filename, downloadTask);
                    // When map.save returns without throwing, the flag alone chooses between
                    // CANCELLED and SAVED, and both count as success so no ERROR follows.
                    if (downloadTask.isCancelled()) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev666623.app848985.AudioCacheSaver.broadcast.CANCELLED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        if (intent != null) {
                            broadcastIntent.putExtras(intent.getExtras());
                        }
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev666623.app848985.AudioCacheSaver.broadcast.SAVED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        if (intent != null) {
                            broadcastIntent.putExtras(intent.getExtras());
                        }
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    success = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!success) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev666623.app848985.AudioCacheSaver.broadcast.ERROR");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                broadcastIntent.putExtras(intent.getExtras());
            }
            broadcastManager.sendBroadcast(broadcastIntent);
        }
        // Every request ends by counting itself off; the notification shown in onStartCommand
        // goes with the last one.
        finishRequest();
    }

    /**
     * Runs on the worker thread and is locked against the increments made on the main thread.
     * Example: three queued starts give a count of 3; handling the first two leaves 2, then 1, and
     * keeps the notification; the third brings it to 0 and removes it.
     */
    private synchronized void finishRequest() {
        pendingCount--;
        if (pendingCount == 0 && isForeground) {
            stopForeground(true);
            isForeground = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The start is counted before super.onStartCommand queues it, so the worker cannot handle
        // it and decrement before it has been counted.
        synchronized (this) {
            pendingCount++;
        }
        if (intent != null) {
            // Below Android O nothing goes foreground and isForeground stays false, so
            // finishRequest and onDestroy skip stopForeground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false);
                Notification notification = builder.build();
                synchronized (this) {
                    isForeground = true;
                    startForeground(notificationId, notification);
                }
            }

            String action = intent.getAction();
            if (action != null) {
                // Cancel flags the current save. The intent is still passed on to the superclass
                // like any other start; onHandleIntent skips it, and the notification goes when
                // the last queued request ends.
                if (action.equals("com.mivorio.dev666623.app848985.AudioCacheSaver.action.CANCEL")) {
                    if (downloadTask != null) {
                        downloadTask.cancel();
                    }
                }
            }
        }

        // IntentService queues every intent, CANCEL included, and delivers them in order to
        // onHandleIntent on its single worker thread.
        return super.onStartCommand(intent, flags, startId);
    }
}
