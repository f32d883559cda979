package com.mivorio.dev666623.app848985;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The offline cache's entries ({@link CacheItem}), keyed by the track's URI. The maps are saved to
 * and loaded from a file of the app's files folder (AudioCacheSaver, AudioCacheLoader,
 * AudioCacheUpdater do that on their worker threads); the main thread changes them, so every
 * access holds the map's lock.
 */
public class AudioCacheMap {

    /** Told the outcome when the map deletes the cached copy of an entry. */
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean deleted);
    }

    /** A map that stands for "no cache". */
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    DeleteListener deleteListener;
    CacheHelper.StatusListener statusListener;
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap() {
    }

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    private CacheItem obtain(String key) {
        CacheItem item = this.items.get(key);
        if (item == null) {
            item = new CacheItem();
            this.items.put(key, item);
        }
        return item;
    }

    public synchronized boolean isTracked(String key) {
        return this.items.containsKey(key);
    }

    /** The entry for key, or {@link CacheItem#empty()} when key is not tracked. */
    public synchronized CacheItem getCacheItem(String key) {
        CacheItem item = this.items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = this.items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /** Tracks key if it is new; the status listener hears of a state that changed. */
    public void setStatus(String key, CacheItem.CacheState state) {
        synchronized (this) {
            CacheItem item = obtain(key);
            if (item.state == state) {
                return;
            }
            item.state = state;
        }
        if (this.statusListener != null) {
            this.statusListener.onStatusChanged(key, state);
        }
    }

    /** Whether key has a cached copy that can be played. */
    public synchronized boolean isCached(String key) {
        CacheItem item = this.items.get(key);
        return item != null && item.available;
    }

    /**
     * Marks the copy of key playable or not. A copy that was playable and is still on disk when it
     * is marked unplayable is no longer kept: it is deleted, and the delete listener told.
     */
    public void setAvailable(final String key, boolean available) {
        final String path;
        synchronized (this) {
            CacheItem item = obtain(key);
            path = item.available && !available ? item.path : "";
            item.available = available;
        }
        if (path.length() > 0 && new File(path).exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onResult(boolean deleted) {
                    if (AudioCacheMap.this.deleteListener != null) {
                        AudioCacheMap.this.deleteListener.onDeleted(key, path, deleted);
                    }
                }
            }).execute(path);
        }
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    /**
     * The path of the copy cached for key. The screens also pass an entry's own path, which is no
     * key; it comes back as it is.
     */
    public synchronized String getCachedPath(String key) {
        CacheItem item = this.items.get(key);
        return item != null ? item.path : key;
    }

    /** The folder the copies are downloaded into, in the app's folder on the shared storage. */
    public String getCacheDir() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev666623.app848985/files/audio_cache").getAbsolutePath();
    }

    /** Where a download of key goes: the file name of the URI after a hash of the whole URI. */
    public String getDownloadPath(String key) {
        return new File(getCacheDir(), Integer.toHexString(key.hashCode()) + "_"
                + URLUtil.guessFileName(key, null, null)).getAbsolutePath();
    }

    public synchronized void setDownloadPath(String key, String path) {
        obtain(key).path = path;
    }

    /** Takes in the entries of other; where both track a key, the entry of other wins. */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> entries;
        synchronized (other) {
            entries = new HashMap<>(other.items);
        }
        synchronized (this) {
            this.items.putAll(entries);
        }
    }

    /**
     * Writes the entries to the named file of the app's files folder. The file is replaced only by
     * a complete save: a cancelled one leaves it as it was.
     */
    public void save(Context context, String filename, DownloadTask task) throws IOException {
        Map<String, CacheItem> entries;
        synchronized (this) {
            entries = new HashMap<>(this.items);
        }
        String partName = filename + ".part";
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(partName, Context.MODE_PRIVATE)));
        try {
            out.writeInt(entries.size());
            for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                if (task.isCancelled()) {
                    break;
                }
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.path);
                out.writeUTF(item.state.name());
                out.writeBoolean(item.available);
                out.writeInt(item.progress);
            }
        } finally {
            out.close();
        }
        File part = context.getFileStreamPath(partName);
        if (task.isCancelled()) {
            part.delete();
        } else if (!part.renameTo(context.getFileStreamPath(filename))) {
            throw new IOException("Unable to write " + filename);
        }
    }

    /**
     * Adds the entries saved in the named file of the app's files folder; a missing file throws
     * FileNotFoundException. A cancel stops reading where it is.
     */
    public void load(Context context, String filename, DownloadTask task) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            int count = in.readInt();
            for (int i = 0; i < count && !task.isCancelled(); i++) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.path = in.readUTF();
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.available = in.readBoolean();
                item.progress = in.readInt();
                synchronized (this) {
                    this.items.put(key, item);
                }
            }
        } finally {
            in.close();
        }
    }
}
