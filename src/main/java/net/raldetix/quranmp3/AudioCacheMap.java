package net.raldetix.quranmp3;

import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Size-bounded map from item uri to CacheItem, kept in least-recently-used order, plus the JSON
 * format of the cache files. Every method that touches the entries holds this map's lock, because
 * the saver and updater threads and the sync tasks use a map together with the main thread.
 */
public class AudioCacheMap {
    /**
     * Told when the map deletes the file of an evicted entry, keyed by the item uri.
     */
    public interface FileDeleteListener {
        void onFileDeleted(String uri, String path, boolean success);
    }

    /**
     * Shared placeholder for "no cache"; it is never written to.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);
    // 0 or less means unbounded.
    private final int maxSize;
    volatile FileDeleteListener deleteListener;
    volatile AudioCacheApi.AudioCacheStatusListener statusListener;

    public AudioCacheMap(int maxSize, FileDeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    synchronized boolean isAvailable(String uri) {
        return items.containsKey(uri);
    }

    /**
     * Only the merged flag is read; whether the file is still on disk is up to the caller.
     */
    synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.merged;
    }

    synchronized CacheItem getCacheItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.copy() : CacheItem.empty();
    }

    synchronized CacheItem.CacheState getItemStatus(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    synchronized int getProgress(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.progress : -1;
    }

    /**
     * A key that starts with "/" is already a path and is returned as it is. No entry is created.
     */
    synchronized String getFilePath(String key) {
        if (key == null || key.length() == 0) {
            return "";
        }
        if (key.startsWith("/")) {
            return key;
        }
        return getCacheDir() + "/" + fileNameFor(key);
    }

    synchronized String getPartialPath(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.partialPath : "";
    }

    /**
     * The same rule FileDownloader uses for the file it writes to.
     */
    synchronized String createPartialPath(String uri) {
        return getFilePath(uri) + ".part";
    }

    /**
     * The app's own dir on external storage; no Context reaches the map, so the path is built from
     * the storage root.
     */
    synchronized String getCacheDir() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/net.raldetix.quranmp3/cache/audio").getAbsolutePath();
    }

    synchronized void setStatus(String uri, CacheItem.CacheState status) {
        CacheItem item = getOrCreate(uri);
        boolean changed = item.state != status;
        item.state = status;
        AudioCacheApi.AudioCacheStatusListener listener = statusListener;

        if (changed && listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    /**
     * A position change is not a status change, so no listener is told.
     */
    synchronized void setProgress(String uri, int progress) {
        getOrCreate(uri).progress = progress;
    }

    synchronized void setProgressAndStatus(String uri, int progress, CacheItem.CacheState status) {
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    synchronized void setMerged(String uri, boolean merged) {
        getOrCreate(uri).merged = merged;
    }

    synchronized void setPartialPath(String uri, String path) {
        getOrCreate(uri).partialPath = path;
    }

    /**
     * The other map is copied before this lock is taken, so two maps never hold each other's lock.
     * Nothing is told to the status listener.
     */
    void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> snapshot = other.snapshot();

        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
                CacheItem from = entry.getValue();
                CacheItem item = items.get(entry.getKey());

                if (item == null) {
                    items.put(entry.getKey(), from);
                } else {
                    item.merged |= from.merged;

                    if (from.state != CacheItem.CacheState.NONE) {
                        item.state = from.state;
                    }
                    if (from.progress > 0) {
                        item.progress = from.progress;
                    }
                    if (from.partialPath != null && from.partialPath.length() > 0) {
                        item.partialPath = from.partialPath;
                    }
                }
            }
            evict(null);
        }
    }

    private synchronized Map<String, CacheItem> snapshot() {
        LinkedHashMap<String, CacheItem> copy = new LinkedHashMap<String, CacheItem>();

        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copy.put(entry.getKey(), entry.getValue().copy());
        }
        return copy;
    }

    private CacheItem getOrCreate(String uri) {
        CacheItem item = items.get(uri);

        if (item == null) {
            item = new CacheItem();
            item.filePath = getFilePath(uri);
            items.put(uri, item);
            evict(uri);
        }
        return item;
    }

    /**
     * Removes least-recently-used entries while the map is too big. Entries without a file that
     * are not waiting for a download go first; only then is a merged entry removed, together with
     * its file. The entry under keep is never removed.
     */
    private void evict(String keep) {
        while (maxSize > 0 && items.size() > maxSize) {
            String victim = null;
            String mergedVictim = null;

            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();

                if (entry.getKey().equals(keep)) {
                    continue;
                }
                if (item.merged) {
                    if (mergedVictim == null) {
                        mergedVictim = entry.getKey();
                    }
                } else if (item.state != CacheItem.CacheState.QUEUED
                        && item.state != CacheItem.CacheState.DOWNLOADING) {
                    victim = entry.getKey();
                    break;
                }
            }
            if (victim != null) {
                items.remove(victim);
            } else if (mergedVictim != null) {
                CacheItem item = items.remove(mergedVictim);
                boolean deleted = deleteFile(item.filePath);

                if (item.partialPath != null && item.partialPath.length() > 0) {
                    deleteFile(item.partialPath);
                }
                FileDeleteListener listener = deleteListener;

                if (listener != null) {
                    listener.onFileDeleted(mergedVictim, item.filePath, deleted);
                }
            } else {
                break;
            }
        }
    }

    private static boolean deleteFile(String path) {
        File file = new File(path);
        return file.delete() || !file.exists();
    }

    /**
     * A hash of the whole uri keeps names apart, and the last path segment keeps the name
     * readable: ".../001.mp3" gives "1a2b3c4d_001.mp3".
     */
    private static String fileNameFor(String uri) {
        String name = uri;
        int n = name.indexOf('#');

        if (n >= 0) {
            name = name.substring(0, n);
        }
        n = name.indexOf('?');

        if (n >= 0) {
            name = name.substring(0, n);
        }
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");

        if (name.length() > 64) {
            name = name.substring(0, 64);
        }
        if (name.length() == 0) {
            name = "audio";
        }
        return String.format("%08x", uri.hashCode()) + "_" + name;
    }

    /**
     * Returns null when the file does not exist. DOWNLOADING is read as QUEUED, since no download
     * outlives the process, and an unknown state as NONE. Only the newest maxSize items are kept,
     * and no file is deleted.
     */
    static AudioCacheMap readFile(Context context, String filename) throws IOException {
        File file = context.getFileStreamPath(filename);

        if (!file.exists()) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        FileInputStream in = new FileInputStream(file);

        try {
            byte[] buffer = new byte[8192];
            int count;

            while ((count = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);

        try {
            JSONArray array = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");

            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                String uri = json.optString("uri", "");

                if (uri.length() == 0) {
                    continue;
                }
                CacheItem item = new CacheItem();

                try {
                    item.state = CacheItem.CacheState.valueOf(json.optString("state", ""));
                } catch (IllegalArgumentException e) {
                    item.state = CacheItem.CacheState.NONE;
                }
                if (item.state == CacheItem.CacheState.DOWNLOADING) {
                    item.state = CacheItem.CacheState.QUEUED;
                }
                item.merged = json.optBoolean("merged", false);
                item.progress = json.optInt("progress", 0);
                item.partialPath = json.optString("partialPath", "");
                item.filePath = map.getFilePath(uri);
                map.put(uri, item);
            }
        } catch (JSONException e) {
            throw new IOException(e.getMessage());
        }
        return map;
    }

    /**
     * Adds an item read from a file. The eldest item is dropped without touching its file when the
     * map is full.
     */
    private synchronized void put(String uri, CacheItem item) {
        items.put(uri, item);

        if (maxSize > 0 && items.size() > maxSize) {
            Iterator<String> eldest = items.keySet().iterator();
            eldest.next();
            eldest.remove();
        }
    }

    private synchronized String toJson() throws JSONException {
        JSONArray array = new JSONArray();

        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject json = new JSONObject();
            json.put("uri", entry.getKey());
            json.put("state", item.state.name());
            json.put("merged", item.merged);
            json.put("progress", item.progress);
            json.put("partialPath", item.partialPath);
            array.put(json);
        }
        JSONObject json = new JSONObject();
        json.put("version", 1);
        json.put("items", array);
        return json.toString();
    }

    /**
     * Writes the items, eldest first, to a temporary file that then replaces the cache file.
     */
    void writeFile(Context context, String filename) throws IOException {
        byte[] data;

        try {
            data = toJson().getBytes("UTF-8");
        } catch (JSONException e) {
            throw new IOException(e.getMessage());
        }
        synchronized (AudioCacheMap.class) {
            String tmpName = filename + ".tmp";
            FileOutputStream out = context.openFileOutput(tmpName, Context.MODE_PRIVATE);

            try {
                out.write(data);
            } finally {
                out.close();
            }
            File tmp = context.getFileStreamPath(tmpName);
            File target = context.getFileStreamPath(filename);

            if (!tmp.renameTo(target)) {
                target.delete();

                if (!tmp.renameTo(target)) {
                    throw new IOException("Unable to rename " + tmp + " to " + target);
                }
            }
        }
    }
}
