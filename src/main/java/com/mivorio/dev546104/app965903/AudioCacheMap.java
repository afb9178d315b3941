package com.mivorio.dev546104.app965903;

import android.content.Context;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The records of one cache file, keyed by source URI. It holds at most capacity records: the
 * oldest is dropped to make room, and its downloaded file is deleted with it. Every change is
 * reported to the status listener. The saver reads the map on its own thread, so access is
 * synchronized.
 */
public class AudioCacheMap {
    public interface FileDeleteListener {
        void onFileDeleted(String key, String path, boolean result);
    }

    static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    /**
     * Directory of the downloaded files, set by AudioCacheService.
     */
    static File cacheDir;

    CacheStatusListener listener;
    FileDeleteListener deleteFileListener;

    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int capacity, FileDeleteListener deleteListener) {
        deleteFileListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity) {
                    return false;
                }
                File file = new File(eldest.getValue().path);
                if (file.exists()) {
                    boolean deleted = file.delete();
                    if (deleteFileListener != null) {
                        deleteFileListener.onFileDeleted(eldest.getKey(), file.getPath(), deleted);
                    }
                }
                return true;
            }
        };
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    synchronized boolean containsItem(String key) {
        return items.containsKey(key);
    }

    CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    boolean isDownloaded(String key) {
        return getItem(key).pinned;
    }

    String getPath(String key) {
        return getItem(key).path;
    }

    String getFormat(String key) {
        return MimeTypeMap.getFileExtensionFromUrl(getPath(key));
    }

    String getCachePath() {
        return cacheDir.getPath();
    }

    String generatePath(String key) {
        return new File(cacheDir, Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null)).getPath();
    }

    /**
     * Returns the record for key, created when absent.
     */
    private CacheItem edit(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            item.filename = key;
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key, CacheItem.CacheState status) {
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    synchronized void setItemStatus(String key, CacheItem.CacheState status) {
        edit(key).state = status;
        changed(key, status);
    }

    synchronized void setItemStatusWithProgress(String key, int progress, CacheItem.CacheState status) {
        edit(key).progress = progress;
        setItemStatus(key, status);
    }

    synchronized void setItemProgress(String key, int progress) {
        CacheItem item = edit(key);
        item.progress = progress;
        changed(key, item.state);
    }

    synchronized void setItemComplete(String key, boolean complete) {
        CacheItem item = edit(key);
        item.pinned = complete;
        changed(key, item.state);
    }

    synchronized void setItemPath(String key, String path) {
        CacheItem item = edit(key);
        item.path = path;
        changed(key, item.state);
    }

    /**
     * Copies the records of other into this map, replacing those under the same keys.
     */
    void mergeFrom(AudioCacheMap other) {
        List<CacheItem> merged;
        synchronized (other) {
            merged = new ArrayList<>(other.items.values());
        }
        synchronized (this) {
            for (CacheItem item : merged) {
                items.put(item.filename, item);
            }
        }
    }

    /**
     * Writes the records to the app's private file name.
     */
    synchronized void save(Context context, String name) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(name, Context.MODE_PRIVATE))) {
            out.writeObject(new ArrayList<>(items.values()));
        }
    }

    /**
     * Reads the private file name. A missing file throws FileNotFoundException.
     */
    @SuppressWarnings("unchecked")
    static AudioCacheMap load(Context context, String name) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(name))) {
            for (CacheItem item : (List<CacheItem>) in.readObject()) {
                map.items.put(item.filename, item);
            }
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new IOException(e);
        }
        return map;
    }
}
