/*
 * Marks one entry of an audio cache map file as downloaded, on a background worker thread, and
 * reports the result through local broadcasts. For SET_DOWNLOADED, onHandleIntent loads the map
 * named by EXTRA_AUDIO_CACHE_FILENAME, records the path, availability and DOWNLOADED state for
 * EXTRA_KEY, then saves the map back. The load and the save each get their own CancellationFlag,
 * stored in downloadTask so that a CANCEL start handled by onStartCommand on the main thread can
 * flag it. Outcomes go out as SAVED, CANCELLED or ERROR with the request's extras copied.
 * onStartCommand counts each start in pendingCount and goes foreground on Android O and later, and
 * finishRequest drops the notification after the last queued request.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater
        extends IntentService {

    /**
     * Callers start the service with one of these actions; any other action, or a null intent,
     * reaches only finishRequest in onHandleIntent.
     */
    public static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev666623.app848985.AudioCacheUpdater.action.SET_DOWNLOADED";
    public static final String ACTION_CANCEL = "com.mivorio.dev666623.app848985.AudioCacheUpdater.action.CANCEL";

    private static final String PREFIX = "com.mivorio.dev666623.app848985.extra.";
    /**
     * SET_DOWNLOADED needs all three extras non-null and non-empty; if any is missing, the nested
     * checks fall through to the ERROR broadcast.
     */
    public static final String EXTRA_AUDIO_CACHE_FILENAME = PREFIX + "AUDIO_CACHE_FILENAME";
    public static final String EXTRA_KEY = PREFIX + "KEY";
    public static final String EXTRA_PATH = PREFIX + "PATH";

    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;

    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the flag of whichever load or save is running; it is written on the worker thread and
     * read and flagged from the main thread.
     */
    private DownloadTask downloadTask;
    private boolean isForeground;
    // Starts handed to the superclass and not yet handled; guarded by this, like isForeground.
    private int pendingCount;

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Same channel id, name and settings as AudioCacheSaver.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel;
            notificationChannel = new NotificationChannel(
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
        // Flags a load or save still running and removes the notification, even if requests are
        // still counted.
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
        boolean success = false;
        // The label lets a cancel or a failed load jump straight to finishRequest, skipping both
        // the later steps and the ERROR check, so a SET_DOWNLOADED request sends exactly one
        // broadcast.
        handleIntent:
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_SET_DOWNLOADED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
                if (filename != null && filename.length() > 0) {
                    String key = intent.getStringExtra(EXTRA_KEY);
                    if (key != null && key.length() > 0) {
                        String filepath = intent.getStringExtra(EXTRA_PATH);
                        if (filepath != null && filepath.length() > 0) {
                            // Starts from an empty map that load fills from the file named by
                            // filename.
                            AudioCacheMap map = new AudioCacheMap();
                            DownloadTask loadTask = new CancellationFlag();
                            downloadTask = loadTask;
                            try {
                                // A missing file throws FileNotFoundException, which is caught
                                // ahead of its superclass IOException, so the entry is then set on
                                // the still-empty map and saved instead of the request failing.
                                map.load(this, filename, loadTask);
                                // The local reference covers onDestroy clearing the field from the
                                // main thread while this runs.
                                if (loadTask.isCancelled()) {
                                    broadcastCancelled(intent);
                                    downloadTask = null;
                                    break handleIntent;
                                }
                                downloadTask = null;
                            } catch (FileNotFoundException e) {
                                // File may not exist yet, that is OK
                            } catch (IOException e) {
                                e.printStackTrace();
                                broadcastError(intent);
                                downloadTask = null;
                                break handleIntent;
                            }
                            // Record the saved path and mark the entry as downloaded.
                            map.setDownloadPath(key, filepath);
                            map.setAvailable(key, true);
                            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                            if (filename != null && filename.length() > 0) {
                                DownloadTask saveTask = new CancellationFlag();
                                downloadTask = saveTask;
                                try {
                                    // A cancelled save sends CANCELLED and breaks out of the block
                                    // before the SAVED broadcast.
                                    map.save(this, filename, saveTask);
                                    if (saveTask.isCancelled()) {
                                        broadcastCancelled(intent);
                                        break handleIntent;
                                    }
                                    downloadTask = null;
                                    // Broadcast result
                                    Intent broadcastIntent = new Intent();
                                    broadcastIntent.setAction("com.mivorio.dev666623.app848985.AudioCacheUpdater.broadcast.SAVED");
                                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    if (intent != null) {
                                        broadcastIntent.putExtras(intent.getExtras());
                                    }
                                    broadcastManager.sendBroadcast(broadcastIntent);
                                    // Only a completed save sets success; an IOException from save
                                    // leaves it false, which leads to the ERROR broadcast below.
                                    success = true;
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                // Reached for missing extras or a failed save, since cancels and load errors have
                // already broken out of the block.
                if (!success) {
                    broadcastError(intent);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
        // Reached for every intent, including CANCEL and null, so every request counts itself
        // off; the notification shown in onStartCommand goes with the last one.
        finishRequest();
    }

    /**
     * Runs on the worker after each intent. Example: a SET_DOWNLOADED followed by a CANCEL gives a
     * count of 2, which drops to 1 after the first is handled and to 0 after the CANCEL, removing
     * the notification.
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
        // Counting on the main thread before super.onStartCommand queues the intent keeps the
        // worker's decrement from running ahead of the increment.
        synchronized (this) {
            pendingCount++;
        }
        if (intent != null) {
            // Only Android O and later go foreground; below that, isForeground stays false and the
            // stopForeground calls are skipped.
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
                // Cancel flags the current load or save. onHandleIntent does nothing further for
                // this action, and the notification goes when the last queued request ends.
                if (action.equals(ACTION_CANCEL)) {
                    // Only the task running at this moment is flagged. With nothing running, the
                    // CANCEL has no effect, and requests queued after it get fresh flags and run
                    // normally.
                    if (downloadTask != null) {
                        downloadTask.cancel();
                    }
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Copies the request's extras so receivers can tell which filename, key and path the result
     * belongs to.
     */
    private void broadcastCancelled(Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev666623.app848985.AudioCacheUpdater.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Same shape as broadcastCancelled but with the ERROR action; it is used for load failures
     * inside the block and for every other failure at the end of the SET_DOWNLOADED branch.
     */
    private void broadcastError(Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev666623.app848985.AudioCacheUpdater.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
