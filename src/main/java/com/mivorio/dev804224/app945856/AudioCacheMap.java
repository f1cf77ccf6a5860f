package com.mivorio.dev804224.app945856;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import com.mivorio.dev804224.app945856.CacheItem.CacheState;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache items keyed by track URI, least recently used first. Past its capacity the map drops its
 * least recently used item and deletes that item's file, telling deleteListener. Every state
 * change is told to statusListener. The methods are synchronized: screens read and set items from
 * background tasks.
 */
public class AudioCacheMap {
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface MapDeleteListener {
        void onFileDeleted(String fromUri, String toPath, boolean deleted);
    }

    public volatile StatusListener statusListener;
    public volatile MapDeleteListener deleteListener;
    private final Map<String, CacheItem> items;

    public AudioCacheMap() {
        this(AudioCacheService.getDefaultMaxSize(), null);
    }

    public AudioCacheMap(final int maxSize, MapDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= maxSize) {
                    return false;
                }
                deleteFile(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void deleteFile(final String key, CacheItem item) {
        final String path = new File(getDirectory(), item.fileName).getPath();
        if (item.fileName.length() > 0 && new File(path).exists()) {
            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                @Override
                public void onDeleteResult(boolean deleted) {
                    MapDeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onFileDeleted(key, path, deleted);
                    }
                }
            }).execute(path);
        }
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.mivorio.dev804224.app945856/cache/audio").getPath();
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheState getStatus(String key) {
        return getItem(key).state;
    }

    public void setStatus(String key, CacheState status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = item(key);
            changed = item.state != status;
            item.state = status;
        }
        StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized boolean isCached(String key) {
        return getItem(key).downloaded;
    }

    public synchronized void setCached(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public void setProgressAndStatus(String key, int progress, CacheState status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    /**
     * The path of the item's file, or of the file named key when no item has a file of that key.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return new File(getDirectory(), item != null && item.fileName.length() > 0 ? item.fileName : key).getPath();
    }

    public synchronized void setFilePath(String key, String path) {
        item(key).fileName = new File(path).getName();
    }

    public String getTempFilePath(String key) {
        return getFilePath(key) + ChunkedDownloader.TEMP_SUFFIX;
    }

    /**
     * A file name of its own for each URI in the cache directory, ending in the URI's file name.
     */
    public String createFilePath(String key) {
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null)).getPath();
    }

    /**
     * The other map's items replace those of this map under the same keys.
     */
    public void merge(AudioCacheMap other) {
        ArrayList<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Reads the items saved under filename in the app's files; a missing file throws
     * FileNotFoundException. A cancel stops reading at the next item.
     */
    public void load(Context context, String filename, DownloadTask task) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            for (int count = in.readInt(); count > 0 && !task.isCancelled(); count--) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.state = CacheState.valueOf(in.readUTF());
                item.downloaded = in.readBoolean();
                item.fileName = in.readUTF();
                item.progress = in.readInt();
                synchronized (this) {
                    items.put(key, item);
                }
            }
        }
        finally {
            in.close();
        }
    }

    /**
     * Writes the items under filename in the app's files. A cancelled save leaves no file.
     */
    public void save(Context context, String filename, DownloadTask task) throws IOException {
        ArrayList<Map.Entry<String, CacheItem>> entries;
        synchronized (this) {
            entries = new ArrayList<>(items.entrySet());
        }
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            out.writeInt(entries.size());
            for (int i = 0; i < entries.size() && !task.isCancelled(); i++) {
                CacheItem item = entries.get(i).getValue();
                out.writeUTF(entries.get(i).getKey());
                out.writeUTF(item.state.name());
                out.writeBoolean(item.downloaded);
                out.writeUTF(item.fileName);
                out.writeInt(item.progress);
            }
        }
        finally {
            out.close();
        }
        if (task.isCancelled()) {
            context.deleteFile(filename);
        }
    }
}
