/*
 * Holds the per-URI download state of one cache file in an access-ordered LinkedHashMap. Whenever
 * a put goes over the size, it evicts the least recently used item and deletes that item's file.
 * Public setters create missing items through item() and put(). Readers and setters lock the map,
 * while merge, write and read copy entries first and then lock once per item. write and read move
 * the items as a JSON array in least-to-most-recent order, so a read rebuilds the same order.
 */
package net.mivorio.dev601399.app719807;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The items of a cache file, keyed by source URI, at most size of them: adding one more drops the
 * least recently used item and deletes its file. The saver writes a map on its own thread while
 * the service changes it on the main thread, so every access holds the map's lock.
 */
public class AudioCacheMap {
    /**
     * Called only after an eviction found an existing file for the dropped item; deleted is the
     * result of File.delete.
     */
    public interface DeleteListener {
        void onFileDeleted(String fromUri, String filePath, boolean deleted);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    DeleteListener deleteListener;
    CacheApi.ItemStatusListener statusListener;
    private final int size;
    // In access order: iteration runs from the least to the most recently used item.
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int size, DeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    /**
     * Callers hold the lock. Replacing an existing key leaves the count unchanged, so at most one
     * item is ever over the limit and one removal restores it. With size 2 holding a and b,
     * putting c makes three items and drops whichever of a and b was used less recently.
     */
    private void put(String fromUri, CacheItem item) {
        items.put(fromUri, item);
        if (items.size() > size) {
            String eldest = items.keySet().iterator().next();
            String path = pathOf(items.remove(eldest));
            File file = new File(path);
            // An empty path means the item never got a file name, so there is nothing to delete
            // and the listener is not called.
            if (path.length() > 0 && file.exists()) {
                boolean deleted = file.delete();
                if (deleteListener != null)
                    deleteListener.onFileDeleted(eldest, path, deleted);
            }
        }
    }

    /**
     * Also marks the item as most recently used, since get on an access-ordered map counts as an
     * access.
     */
    private CacheItem item(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            put(fromUri, item);
        }
        return item;
    }

    private String pathOf(CacheItem item) {
        return item.fileName.length() > 0 ? new File(getDirectory(), item.fileName).getPath() : "";
    }

    public synchronized boolean contains(String fromUri) {
        return items.containsKey(fromUri);
    }

    public synchronized boolean isReady(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.downloaded;
    }

    /**
     * Hands out the live item, so callers see later changes; an unknown URI gets a new blank item
     * that is not stored.
     */
    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getFileName(String fromUri) {
        return getItem(fromUri).fileName;
    }

    public synchronized String getPath(String fromUri) {
        return pathOf(getItem(fromUri));
    }

    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    public String generateFileName(String fromUri) {
        String name = fromUri.replaceAll("[?#].*", "");
        name = name.substring(name.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return UUID.randomUUID() + (dot >= 0 ? name.substring(dot) : "");
    }

    public synchronized void setFileName(String fromUri, String fileName) {
        item(fromUri).fileName = fileName;
    }

    public synchronized void setDownloaded(String fromUri, boolean downloaded) {
        item(fromUri).downloaded = downloaded;
    }

    public synchronized void setProgress(String fromUri, int progress) {
        item(fromUri).progress = progress;
    }

    /**
     * The status is stored under the lock, but the listener runs after the lock is released, from
     * a copy of the field read once.
     */
    public void setStatus(String fromUri, CacheItem.ItemStatus status) {
        synchronized (this) {
            item(fromUri).status = status;
        }
        CacheApi.ItemStatusListener listener = statusListener;
        if (listener != null)
            listener.onItemStatusChanged(fromUri, status);
    }

    public void setProgressStatus(String fromUri, int progress, CacheItem.ItemStatus status) {
        setProgress(fromUri, progress);
        setStatus(fromUri, status);
    }

    /**
     * Copies under the lock so callers can iterate without holding it; the copied entries still
     * refer to the same CacheItem objects.
     */
    private synchronized ArrayList<Map.Entry<String, CacheItem>> entries() {
        return new ArrayList<>(items.entrySet());
    }

    /**
     * Puts the other map's items into this one, replacing this map's item of the same URI.
     */
    public void merge(AudioCacheMap other) {
        // Only one map's lock is held at a time: other's during the copy, then this one's for each
        // put. The merged items are the same objects as other's and count as most recent here, so
        // when this map is full its least recently used items are evicted to make room.
        for (Map.Entry<String, CacheItem> entry : other.entries()) {
            synchronized (this) {
                put(entry.getKey(), entry.getValue());
            }
        }
    }

    public void write(OutputStream out) throws IOException {
        JSONArray array = new JSONArray();
        try {
            for (Map.Entry<String, CacheItem> entry : entries()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject()
                    .put("uri", entry.getKey())
                    .put("fileName", item.fileName)
                    .put("downloaded", item.downloaded)
                    .put("status", item.status.name())
                    .put("progress", item.progress));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        out.write(array.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Adds to whatever the map already holds, with the same eviction as any put. A malformed
     * array, a missing field or an unknown status name becomes an IOException, and items put
     * before the bad one stay.
     */
    public void read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; )
            bytes.write(buffer, 0, n);
        try {
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.fileName = object.getString("fileName");
                item.downloaded = object.getBoolean("downloaded");
                item.status = CacheItem.ItemStatus.valueOf(object.getString("status"));
                item.progress = object.getInt("progress");
                synchronized (this) {
                    put(object.getString("uri"), item);
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
