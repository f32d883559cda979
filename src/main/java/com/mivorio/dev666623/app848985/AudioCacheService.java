/*
 * Keeps an in-memory map of cached audio items for one "current" cache file and drives downloads,
 * loads and saves by starting the FileDownloader, AudioCacheLoader, AudioCacheSaver and
 * AudioCacheUpdater services. Their replies come back as local broadcasts to four inner receivers,
 * which update the map and re-broadcast results under the AudioCache.broadcast actions. Shared
 * state ties these steps together: the filename fields track which load or save is in flight,
 * pendingDownloads and activeDownloads track downloads and the foreground notification, and
 * lastChangeTime against lastSavedTime decides whether a save is needed. Maps are handed to the
 * other services through the static registry, so registerCache must run before a saver is started.
 * onCreate must run before any broadcast is sent, because it creates the broadcast manager and
 * registers the receivers.
 */
package com.mivorio.dev666623.app848985;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The CacheHelper methods below forward to the current map. When the map is null, as after
 * onDestroy, they do nothing or return false, "" or an empty item.
 */
public class AudioCacheService extends Service implements CacheHelper {
    /**
     * Outgoing actions. They are sent only through LocalBroadcastManager, so only receivers in
     * this process see them.
     */
    private static final String BROADCAST_ERROR =
            "com.mivorio.dev666623.app848985.AudioCache.broadcast.ERROR";
    private static final String BROADCAST_DOWNLOADING =
            "com.mivorio.dev666623.app848985.AudioCache.broadcast.DOWNLOADING";
    private static final String BROADCAST_DOWNLOADED =
            "com.mivorio.dev666623.app848985.AudioCache.broadcast.DOWNLOADED";
    private static final String BROADCAST_DELETED =
            "com.mivorio.dev666623.app848985.AudioCache.broadcast.DELETED";
    private static final String BROADCAST_ALREADY_IN_CACHE =
            "com.mivorio.dev666623.app848985.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String BROADCAST_SAVED =
            "com.mivorio.dev666623.app848985.AudioCache.broadcast.SAVED";
    private static final String BROADCAST_LOADED =
            "com.mivorio.dev666623.app848985.AudioCache.broadcast.LOADED";
    private static final String BROADCAST_CANCELLED =
            "com.mivorio.dev666623.app848985.AudioCache.broadcast.CANCELLED";
    private static final String BROADCAST_STATUS_CHANGE =
            "com.mivorio.dev666623.app848985.AudioCache.broadcast.STATUS_CHANGE";
    /**
     * SharedPreferences file that holds the "notfound_<filename>" flags written by markNotFound
     * and read by prefetchCache.
     */
    private static final String PREFS_NAME = "AudioCacheService";
    /**
     * Static registry from cache filename to map, created on first registerCache. Other services
     * reach a map by filename through getCache, and entries outlive this service instance.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * currentFilename is the file whose map sits in cache. It is empty until setCurrentFile or a
     * load selects one.
     */
    private String currentFilename = "", nextFilename = "";
    /**
     * A save is needed while lastChangeTime > lastSavedTime. lastSavedTime takes the save's start
     * time, so a change made during a save still counts: a save starts at 1000, a change at 1500
     * and the reply at 2000 leave 1000 < 1500, so the map is still unsaved.
     */
    private long lastChangeTime, lastSavedTime;
    private long saveStartTime;
    /**
     * Number of download() calls that entered the foreground and have not been released. It is
     * clamped at 0, and each time it reaches 0 the foreground notification is removed.
     */
    private int activeDownloads;
    /**
     * URIs handed to the downloader and not yet finished. The set is created on demand and reset
     * to null once emptied, so null means none.
     */
    private Set<String> pendingDownloads;
    /**
     * Filenames of the load and the save in flight. They stop duplicate starts and let replies for
     * other files be ignored. "" means idle.
     */
    private String loadingFilename, savingFilename;
    /**
     * Built once and reused, so progress updates change the same notification rather than posting
     * new ones.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Assigned in onCreate. Every broadcast helper uses it without a null check.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Turns the map's deletion results into either a DELETED broadcast or an error broadcast
     * naming the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastFileError(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The map for currentFilename. selectCache and merged loads replace it, and onDestroy sets it
     * to null. The status listener is attached in onCreate, not here.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);
    /**
     * Each status change stamps lastChangeTime, so the map counts as unsaved. The listener then
     * broadcasts STATUS_CHANGE with the state's enum name and forwards to statusListener if one is
     * set.
     */
    private CacheHelper.StatusListener statusListener, statusChangeListener =
            new CacheHelper.StatusListener() {
                @Override
                public void onStatusChanged(String key, CacheItem.CacheState state) {
                    lastChangeTime = System.currentTimeMillis();
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_STATUS_CHANGE);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev666623.app848985.extra.STATUS", state.name());
                    intent.putExtra("com.mivorio.dev666623.app848985.extra.FILE", key);
                    broadcastManager.sendBroadcast(intent);
                    if (statusListener != null) {
                        statusListener.onStatusChanged(key, state);
                    }
                }
            };

    /**
     * A null or empty key is ignored. A null cache removes the entry instead of storing it.
     */
    public static void registerCache(final String key, final AudioCacheMap cache) {
        if (key != null && key.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(key, cache);
                } else {
                    cacheMaps.remove(key);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty key, for an unknown key, or before anything has been
     * registered.
     */
    public static AudioCacheMap getCache(final String key) {
        if (key != null && key.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(key);
        }
        return null;
    }

    /**
     * Runs only when there are unsaved changes. startSaving also skips a filename whose save is
     * already running.
     */
    private void saveCurrentCache() {
        if (hasUnsavedChanges()) {
            long timestamp = System.currentTimeMillis();
            startSaving(currentFilename, cache);
        }
    }

    /**
     * Persists a flag so that prefetchCache will not ask the loader for this file again. apply()
     * writes the flag in the background.
     */
    private static void markNotFound(final Context context, final String filename) {
        if (filename != null && filename.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences(
                    PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers the map under the filename before starting the saver, so the saver can look it up
     * with getCache. A second request for the file already being saved is dropped until the saver
     * replies and clears savingFilename. ContextCompat.startForegroundService uses
     * startForegroundService on API 26 and above and startService below that.
     */
    private void startSaving(final String filename, final AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null) {
            if (!filename.equals(savingFilename)) {
                final Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCache(filename, cache);
                intent.putExtra("com.mivorio.dev666623.app848985.extra.FILENAME", filename);
                savingFilename = filename;
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * With no registered map for key, a new empty map is installed and registered, and the loader
     * is started whatever startLoader says. With a registered map, its listeners are rewired to
     * this service. When startLoader is true, the present map's items are first merged into it.
     * Finally currentFilename becomes key.
     */
    private void selectCache(final String key, final boolean startLoader) {
        final AudioCacheMap cache = getCache(key);
        if (cache == null) {
            this.cache = new AudioCacheMap(deleteListener);
            this.cache.statusListener = statusChangeListener;
            registerCache(key, this.cache);
            startLoader(key);
        } else {
            cache.deleteListener = deleteListener;
            cache.statusListener = statusChangeListener;
            if (startLoader && this.cache != null && cache != this.cache) {
                cache.mergeFrom(this.cache);
            }
            this.cache = cache;
        }
        currentFilename = key;
    }

    /**
     * Both times start at 0, so nothing is unsaved until the first status change or load stamps
     * lastChangeTime.
     */
    private boolean hasUnsavedChanges() {
        return (lastChangeTime > lastSavedTime);

    }

    /**
     * Uses the "audio_cache" channel that onCreate creates on API 26 and above. setOnlyAlertOnce
     * keeps repeated progress updates silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat
                    .Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves the current map under the given name, which can differ from currentFilename when
     * SAVE_CACHE names another file.
     */
    private void saveCache(final String filename) {
        startSaving(filename, cache);
    }

    /**
     * ArraySet ignores duplicates, so adding a URI twice still needs only one removal.
     */
    private void addPendingDownload(final String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Undoes download()'s increment on paths that never started a downloader. Unlike the
     * completion paths, it does not save the map.
     */
    private void releaseUnusedDownload() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            stopForeground(true);
        }
    }

    /**
     * Handles replies from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * that belong to a cache file other than the current one.
     */
    final public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev666623.app848985.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev666623.app848985.extra.KEY");
                if (key != null && key.length() > 0) {
                    String toPath = intent.getStringExtra("com.mivorio.dev666623.app848985.extra.PATH");
                    // When autoplay was requested, the stored PendingIntent is fired. A cancelled
                    // PendingIntent is ignored, so nothing plays.
                    if (intent.getBooleanExtra("com.mivorio.dev666623.app848985.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra(
                                "com.mivorio.dev666623.app848985.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignore) {
                            }
                        }
                    }
                    // Only pending keys give back an active-download slot. A key this instance
                    // never counted is broadcast but leaves the counter alone.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            // The set is dropped once empty, which keeps isPending's null test
                            // meaning "no pending downloads".
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // After the last active download ends, the map is saved before the
                            // ongoing notification is removed.
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, toPath);
                    }
                }
            } else if ("com.mivorio.dev666623.app848985.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev666623.app848985.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            } else if ("com.mivorio.dev666623.app848985.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev666623.app848985.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. thisFile is true when the download was started for the
     * current cache file. Otherwise a URI is handled only if the current map tracks it.
     */
    final public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra(
                    "com.mivorio.dev666623.app848985.extra.AUDIO_CACHE_FILENAME");
            final boolean thisFile = filename != null && filename.equals(currentFilename);
            // Marks the item DOWNLOADING, records it as pending and re-broadcasts the URI and
            // target path.
            if ("com.mivorio.dev666623.app848985.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev666623.app848985.extra.FROM_URI");
                if (key != null && key.length() > 0 && (thisFile || cache.isTracked(key))) {
                    final String toPath = intent.getStringExtra("com.mivorio.dev666623.app848985.extra.TO_PATH");
                    cache.setStatus(key, CacheItem.CacheState.DOWNLOADING);
                    addPendingDownload(key);
                    final Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction(BROADCAST_DOWNLOADING);
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.mivorio.dev666623.app848985.extra.FROM_URI", key);
                    downloadingIntent.putExtra("com.mivorio.dev666623.app848985.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            // This if begins its own chain. A DOWNLOADING intent, already handled above, matches
            // none of the branches below.
            if ("com.mivorio.dev666623.app848985.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev666623.app848985.extra.FROM_URI");
                if (key != null && key.length() > 0 && (thisFile || cache.isTracked(key))) {
                    final String toPath = intent.getStringExtra("com.mivorio.dev666623.app848985.extra.TO_PATH");
                    cache.setAvailable(key, true);
                    cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                    if (intent.getBooleanExtra("com.mivorio.dev666623.app848985.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra(
                                "com.mivorio.dev666623.app848985.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignore) {
                            }
                        }
                    }
                    // Read before the key leaves pendingDownloads, because isPending would return
                    // false afterwards.
                    boolean active = (thisFile || isPending(key));
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    // DOWNLOADED is broadcast for every handled key, whether or not it held an
                    // active slot.
                    broadcastDownloaded(key, toPath);
                    if (active) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
                // A download for another cache file is passed to AudioCacheUpdater so that file's
                // map records it. This runs whether or not the block above handled the key, so a
                // URI tracked here but started for another file updates both maps. The updater's
                // reply arrives at AudioCacheUpdaterReceiver.
                if (!thisFile) {
                    final String toPath = intent.getStringExtra("com.mivorio.dev666623.app848985.extra.TO_PATH");
                    if (toPath != null && !toPath.isEmpty() &&
                            key != null && !key.isEmpty() &&
                            filename != null && !filename.isEmpty()) {
                        Intent addToCacheIntent = new Intent(
                                "com.mivorio.dev666623.app848985.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            // copy all extras from previous intent
                            addToCacheIntent.putExtras(intent.getExtras());
                        }
                        addToCacheIntent.putExtra("com.mivorio.dev666623.app848985.extra.AUDIO_CACHE_FILENAME",
                                filename);
                        addToCacheIntent.putExtra("com.mivorio.dev666623.app848985.extra.KEY", key);
                        addToCacheIntent.putExtra("com.mivorio.dev666623.app848985.extra.PATH", toPath);
                        ContextCompat.startForegroundService(AudioCacheService.this,
                                addToCacheIntent);
                    }
                }
            } else if ("com.mivorio.dev666623.app848985.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev666623.app848985.extra.FROM_URI");
                if (key != null && key.length() > 0 && (thisFile || cache.isTracked(key))) {
                    final long bytesDownloaded = intent.getLongExtra(
                            "com.mivorio.dev666623.app848985.extra.PROGRESS_BYTES", 0L);
                    final long bytesTotal = intent.getLongExtra(
                            "com.mivorio.dev666623.app848985.extra.TOTAL_BYTES", 0L);
                    final String path = intent.getStringExtra("com.mivorio.dev666623.app848985.extra.TO_PATH");
                    String title = "";
                    // Example: "/music/a.mp3" gives "a.mp3", and "C:\x\b.mp3" gives "b.mp3". A
                    // path with neither separator is used whole, and a missing path leaves the
                    // text empty.
                    if (path != null) {
                        // file name after the last '/' or, failing that, the last '\'
                        title = path;
                        int separator = path.lastIndexOf('/');
                        if (separator < 0) {
                            separator = path.lastIndexOf('\\');
                        }
                        if (separator >= 0) {
                            title = path.substring(separator + 1);
                        }
                    }
                    // The byte counts are cast to int, so values above 2147483647 wrap. Missing
                    // extras default to 0 for both.
                    Notification notification = getNotificationBuilder()
                            .setContentText(title)
                            .setProgress((int) bytesTotal, (int) bytesDownloaded, false)
                            .build();
                    // Uses the same id as download()'s startForeground, so the foreground
                    // notification is updated in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.mivorio.dev666623.app848985.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev666623.app848985.extra.FROM_URI");
                if (key != null && key.length() > 0 && (thisFile || cache.isTracked(key))) {
                    // The status becomes CANCELLED even when the URI was not counted as active, as
                    // long as it is tracked or belongs to this file.
                    cache.setStatus(key, CacheItem.CacheState.CANCELLED);
                    if (thisFile || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev666623.app848985.FileDownloader.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev666623.app848985.extra.FROM_URI");
                if (key != null && key.length() > 0 && (thisFile || cache.isTracked(key))) {
                    cache.setStatus(key, CacheItem.CacheState.ERROR);
                    final String errorMessage = intent.getStringExtra("com.mivorio.dev666623.app848985.extra.ERROR_MESSAGE");
                    // A supplied message goes out in the ERROR_MESSAGE extra. Without one, a generic error
                    // with an empty FILE is sent.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        final Intent errorIntent = new Intent();
                        errorIntent.setAction(BROADCAST_ERROR);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.mivorio.dev666623.app848985.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.mivorio.dev666623.app848985.extra.FILE", key);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    // Whichever broadcast was sent, the slot is released only when the download
                    // belongs to this file or is still pending.
                    if (thisFile || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * LOADED works in two modes. In MERGE_AND_DELETE mode, set by prefetchCache, the other file's
     * loaded map absorbs the current items and becomes the current map. In normal mode, a finished
     * load of the current file is selected.
     */
    final public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev666623.app848985.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra(
                        "com.mivorio.dev666623.app848985.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.mivorio.dev666623.app848985.extra.MERGE_AND_DELETE", false)) {
                        if (filename != null && filename.length() > 0) {
                            // A prefetch of the current file is skipped, since it would merge the
                            // map into itself.
                            if (!filename.equals(currentFilename)) {
                                final AudioCacheMap cache = AudioCacheService.getCache(
                                        filename);
                                if (cache != null) {
                                    if (cache != null) {
                                        cache.deleteListener = deleteListener;
                                        cache.statusListener = statusChangeListener;
                                        // The loaded map takes the live items and then replaces
                                        // the service's map. Registering it under currentFilename
                                        // makes the merged result what the next save writes for
                                        // the current file.
                                        if (cache != AudioCacheService.this.cache && AudioCacheService.this.cache != null) {
                                            cache.mergeFrom(AudioCacheService.this.cache);
                                        }
                                        AudioCacheService.this.cache = cache;
                                        registerCache(currentFilename, AudioCacheService.this.cache);
                                    }
                                    // The merged source file is deleted in the background. The
                                    // delete result is not checked.
                                    final File file = getFileStreamPath(filename);
                                    final String path = file.getAbsolutePath();
                                    if (file.exists()) {
                                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                            @Override
                                            public void onResult(boolean result) {
                                            }
                                        });
                                        task.execute(path);
                                    }
                                    // Marks the file not found and removes its registry entry, so
                                    // the same file is not prefetched or merged again.
                                    markNotFound(AudioCacheService.this, filename);
                                    if (filename != null && filename.length() > 0) {
                                        if (cacheMaps != null) {
                                            cacheMaps.remove(filename);
                                        }
                                    }
                                    // Stamping the change time makes the merged map count as
                                    // unsaved.
                                    lastChangeTime = System.currentTimeMillis();
                                    broadcastLoaded(filename);
                                }
                            }
                        }
                    } else {
                        // A load result for a file that is no longer current is ignored, and
                        // loadingFilename is not cleared then. selectCache(filename, true) finds
                        // the map registered under filename and merges the in-memory items into it
                        // before switching.
                        if (filename.equals(currentFilename)) {
                            selectCache(filename, true);
                            if (filename.equals(nextFilename)) {
                                nextFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev666623.app848985.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra(
                        "com.mivorio.dev666623.app848985.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.mivorio.dev666623.app848985.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra(
                        "com.mivorio.dev666623.app848985.extra.FILENAME");
                if (intent.getBooleanExtra("com.mivorio.dev666623.app848985.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev666623.app848985.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra(
                        "com.mivorio.dev666623.app848985.extra.FILENAME");
                if (!intent.getBooleanExtra("com.mivorio.dev666623.app848985.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Replies are matched to savingFilename, so results for other saves are ignored. All three
     * outcomes clear savingFilename so the next save can start, then start a queued load if
     * nextFilename is set.
     */
    final public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev666623.app848985.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev666623.app848985.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // lastSavedTime takes the save's start time, not the reply time, so changes
                    // made while the saver ran keep the map unsaved.
                    lastSavedTime = saveStartTime;
                    Intent saveIntent = new Intent();
                    saveIntent.setAction(BROADCAST_SAVED);
                    saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    saveIntent.putExtra("com.mivorio.dev666623.app848985.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(saveIntent);
                    savingFilename = "";
                    if (nextFilename != null && nextFilename.length() > 0) {
                        startLoader(nextFilename);
                        nextFilename = "";
                    }
                }
            } else if ("com.mivorio.dev666623.app848985.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev666623.app848985.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (nextFilename != null && nextFilename.length() > 0) {
                        startLoader(nextFilename);
                        nextFilename = "";
                    }
                }
            } else if ("com.mivorio.dev666623.app848985.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev666623.app848985.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (nextFilename != null && nextFilename.length() > 0) {
                        startLoader(nextFilename);
                        nextFilename = "";
                    }
                }
            }
        }
    }

    /**
     * A generic error with an empty FILE extra and no ERROR_MESSAGE extra.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev666623.app848985.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Asking again for the file already loading does nothing until the loader replies and clears
     * loadingFilename. The reply arrives at AudioCacheLoaderReceiver.
     */
    final void startLoader(final String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                final Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev666623.app848985.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(intent);
                if (filename.equals(nextFilename)) {
                    nextFilename = "";
                }
            }
        }
    }

    /**
     * Progress, status and availability changes go to the current map. A status change there marks
     * the map unsaved through statusChangeListener.
     */
    public final void setProgress(final String fromUri, final int progress) {
        if (cache != null) {
            cache.setProgress(fromUri, progress);
        }
    }

    public final void setStatus(final String fromUri, final CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }

    final void broadcastDownloaded(final String fromUri, final String toPath) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev666623.app848985.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev666623.app848985.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    public final void setAvailable(final String fromUri, final boolean available) {
        if (cache != null) {
            cache.setAvailable(fromUri, available);
        }
    }

    /**
     * The counter is raised and the service enters the foreground before any check, so every path
     * either releases the slot or leaves the URI pending. A URI already pending returns true
     * without being counted twice.
     */
    public final boolean download(final String fromUri, boolean overwrite, boolean autoplay,
                                  PendingIntent autoplayIntent) {
        if (isPending(fromUri)) return true;
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // A cached entry is reused only if its file still exists. The item becomes READY,
            // ALREADY_IN_CACHE is broadcast and the slot is released. An entry whose file is gone
            // falls through and is downloaded again.
            if (!overwrite && cache.isCached(fromUri)) {
                final String path = cache.getCachedPath(fromUri);
                if (new File(path).exists()) {
                    cache.setStatus(fromUri, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_ALREADY_IN_CACHE);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev666623.app848985.extra.FROM_URI", fromUri);
                    intent.putExtra("com.mivorio.dev666623.app848985.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(intent);
                    releaseUnusedDownload();
                    return true;
                }
            }
            // With caching disabled, or with a null cache or empty URI, the slot is released and
            // false is returned.
            if (CachePrefs.isCacheEnabled()) {
                cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                new File(cache.getCacheDir()).mkdirs();
                // The computed download path is stored in the map first. TO_PATH then sends the
                // map's cached path, read after that store.
                final String toPath = cache.getDownloadPath(fromUri);
                cache.setDownloadPath(fromUri, toPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev666623.app848985.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev666623.app848985.extra.TO_PATH", cache.getCachedPath(fromUri));
                intent.putExtra("com.mivorio.dev666623.app848985.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev666623.app848985.extra.AUTOPLAY", autoplay);
                // Sends the current filename with the request. FileDownloaderReceiver compares it
                // with currentFilename to set thisFile.
                intent.putExtra("com.mivorio.dev666623.app848985.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.mivorio.dev666623.app848985.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.mivorio.dev666623.app848985.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader always gets OVERWRITE false. The overwrite argument only decides
                // whether the cached-copy shortcut above is skipped.
                intent.putExtra("com.mivorio.dev666623.app848985.extra.OVERWRITE", false);
                final ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev666623.app848985.extra.UNACCEPTABLE_MIME_TYPES",
                        mimeTypes);
                startService(intent);
                // The URI is marked pending once the download request has been sent.
                addPendingDownload(fromUri);
                return true;
            }
        }
        releaseUnusedDownload();
        return false;
    }

    final void broadcastDeleted(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev666623.app848985.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev666623.app848985.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Asks the loader to load another cache file in MERGE_AND_DELETE mode. Files flagged not found
     * and the current file are skipped. loadingFilename is not touched, so a prefetch never blocks
     * or matches a normal load.
     */
    public final void prefetchCache(String filename) {
        if (filename.length() > 0) {
            final boolean check = !filename.equals(currentFilename);
            if (check) {
                boolean canLoad = true;
                if (filename.length() > 0) {
                    final SharedPreferences prefs = getSharedPreferences(
                            PREFS_NAME, MODE_PRIVATE);
                    if (prefs != null) {
                        if (prefs.getBoolean("notfound_" + filename, false)) {
                            canLoad = false;
                        }
                    }
                }
                if (canLoad) {
                    final Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.mivorio.dev666623.app848985.extra.FILENAME", filename);
                    intent.putExtra("com.mivorio.dev666623.app848985.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Unlike broadcastError, this sends both the message and the URI the error concerns.
     */
    final void broadcastFileError(final String fromUri, final String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev666623.app848985.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.mivorio.dev666623.app848985.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The same file does nothing. When no file was current yet, selectCache merges items gathered
     * so far into the new file's map. Otherwise the old map is registered and saved under the old
     * name, then the new file is selected without merging. With a null cache, the save step is
     * skipped.
     */
    public final void setCurrentFile(final String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename == null || currentFilename.length() <= 0) {
                    selectCache(filename, true);
                    return;
                }
                registerCache(currentFilename, cache);
                saveCache(currentFilename);
            }
            selectCache(filename, false);
        }
    }

    /**
     * True only while the URI sits in pendingDownloads. A null URI or a null set gives false.
     */
    final boolean isPending(final String fromUri) {
        return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
    }

    public final boolean startDownload(final String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * A cancel request is sent only for QUEUED or DOWNLOADING items. The result comes back as a
     * CANCELLED broadcast to FileDownloaderReceiver.
     */
    public final void cancelDownload(final String fromUri) {
        if (cache != null) {
            if (fromUri != null && fromUri.length() > 0) {
                CacheItem.CacheState status = cache.getStatus(fromUri);
                if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                    final Intent cancelIntent = new Intent(
                            "com.mivorio.dev666623.app848985.FileDownloader.action.CANCEL",
                            null, getApplicationContext(), FileDownloader.class);
                    cancelIntent.putExtra("com.mivorio.dev666623.app848985.extra.FROM_URI", fromUri);
                    cancelIntent.putExtra("com.mivorio.dev666623.app848985.extra.TIMESTAMP", System.currentTimeMillis());
                    cancelIntent.putExtra("com.mivorio.dev666623.app848985.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    startService(cancelIntent);
                }
            }
        }
    }

    /**
     * Returns true for any cached item, before the background delete finishes, and false when the
     * item is not cached, caching is disabled or the input is empty. An empty stored path returns
     * true and changes nothing.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0 && CachePrefs.isCacheEnabled()) {
            if (cache.isCached(fromUri)) {
                final String path = cache.getCachedPath(fromUri);
                if (path == null || path.length() == 0) {
                    return true;
                }
                if (new File(path).exists()) {
                    // Only a confirmed deletion marks the item unavailable and READY. A failure
                    // broadcasts an error that names the path.
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean deleted) {
                            if (deleted) {
                                cache.setAvailable(fromUri, false);
                                cache.setStatus(fromUri, CacheItem.CacheState.READY);
                                broadcastDeleted(fromUri, path);
                            } else {
                                broadcastFileError(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    task.execute(path);
                } else {
                    // A file already missing is marked unavailable and READY at once, without a
                    // DELETED broadcast.
                    cache.setAvailable(fromUri, false);
                    cache.setStatus(fromUri, CacheItem.CacheState.READY);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * With no map, as after onDestroy, returns CacheItem.empty() instead of null.
     */
    public final CacheItem getCacheItem(final String fromUri) {
        if (cache != null) {
            return cache.getCacheItem(fromUri);
        } else {
            return CacheItem.empty();
        }
    }

    public final boolean isTracked(final String fromUri) {
        if (cache != null) {
            return cache.isTracked(fromUri);
        } else {
            return false;
        }
    }

    public final boolean isCached(final String fromUri) {
        if (cache != null) {
            return cache.isCached(fromUri);
        } else {
            return false;
        }
    }

    public final String getCachedPath(final String fromUri) {
        if (cache != null) {
            return cache.getCachedPath(fromUri);
        } else {
            return "";
        }
    }

    final void broadcastLoaded(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev666623.app848985.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev666623.app848985.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Clients bind to get this service through ServiceBinder and call its public methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Creates the notification channel, makes sure a private map with the status listener is in
     * place, and registers the four receivers. Each receiver is registered once, guarded by its
     * field.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // The id of the channel.
        final String CHANNEL_ID = "audio_cache";

        // Notification channels exist only on API 26 and above. Low importance and secret
        // lock-screen visibility keep the download notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A map that is missing or is the shared AudioCacheMap.EMPTY instance is replaced, so
        // listeners are never attached to the shared object.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(deleteListener);
        }
        cache.statusListener = statusChangeListener;
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev666623.app848985.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev666623.app848985.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev666623.app848985.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev666623.app848985.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev666623.app848985.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev666623.app848985.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev666623.app848985.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev666623.app848985.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Registering a receiver resets its in-flight filename, so no stale save or load
                // is awaited.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev666623.app848985.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev666623.app848985.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev666623.app848985.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev666623.app848985.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev666623.app848985.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev666623.app848985.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev666623.app848985.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so no replies reach a service that is shutting down.
     * Unsaved changes are then handed to the saver, which reads the map from the static registry
     * that outlives this instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrentCache();
        // The listeners are detached because the map may stay in the registry. Setting cache to
        // null makes the CacheHelper methods do nothing.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * START and SET_ITEM only keep the service started. SAVE_CACHE and LOAD_CACHE fall back to
     * currentFilename when no FILENAME is given. START_NOT_STICKY means the system does not
     * restart the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.mivorio.dev666623.app848985.AudioCache.action.START")) {
        } else if (action.equals("com.mivorio.dev666623.app848985.AudioCache.action.SAVE_CACHE")) {
            String selectedFilename = intent.getStringExtra("com.mivorio.dev666623.app848985.extra.FILENAME");
            if (selectedFilename == null || selectedFilename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    selectedFilename = currentFilename;
                }
            }
            // With ONLY_IF_CHANGED set, the save runs only when there are unsaved changes.
            // Otherwise it always runs.
            boolean onlyIfChanged = intent.getBooleanExtra(
                    "com.mivorio.dev666623.app848985.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(selectedFilename);
            }
        } else if (action.equals("com.mivorio.dev666623.app848985.AudioCache.action.LOAD_CACHE")) {
            String selectedFilename = intent.getStringExtra("com.mivorio.dev666623.app848985.extra.FILENAME");
            if (selectedFilename == null || selectedFilename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    selectedFilename = currentFilename;
                }
            }
            startLoader(selectedFilename);
        } else if (action.equals("com.mivorio.dev666623.app848985.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.mivorio.dev666623.app848985.AudioCache.action.DOWNLOAD")) {
            download(intent.getStringExtra("com.mivorio.dev666623.app848985.extra.FROM_URI"),
                    intent.getBooleanExtra("com.mivorio.dev666623.app848985.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.mivorio.dev666623.app848985.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.mivorio.dev666623.app848985.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.mivorio.dev666623.app848985.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.mivorio.dev666623.app848985.extra.FROM_URI"));
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes the system call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }
}
