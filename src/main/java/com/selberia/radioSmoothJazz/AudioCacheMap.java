/*
 * Keeps download records by URL in a LinkedHashMap in access order, least recently used first, and
 * every lookup through get (all but hasItem) and every put moves an entry to the end. All
 * insertions, including the first set on an unknown key, pass through put. Put trims the map to
 * size and deletes the files of dropped entries while the map's lock is held. write iterates
 * without touching the order, and read restores it.
 */
package com.selberia.radioSmoothJazz;

import android.os.Environment;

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
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

/**
 * Cache entries by URL, at most size of them: adding one more drops the least recently used entry
 * and deletes its file. Its file form is a JSON array of the entries, least recently used first.
 */
public class AudioCacheMap {

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Hears the deletion of the file of an entry that was dropped to keep the map within its size.
     */
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    DeleteListener deleteListener;
    AudioCache.StatusListener statusListener;
    private final int size;
    /**
     * The true flag makes this access order; 16 and 0.75 are HashMap's usual starting capacity and
     * load factor.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int size, DeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**
     * A missing key gets a fresh empty CacheItem that the map does not hold, so setting fields on
     * it does not change the map.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.path : "";
    }

    public String getFileName(String key) {
        return new File(getPath(key)).getName();
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "audio_cache").getAbsolutePath();
    }

    /**
     * A file in getDirectory() whose name comes from the URL, so distinct URLs get distinct files.
     */
    public String createPath(String url) {
        // nameUUIDFromBytes hashes the URL's UTF-8 bytes, so one URL gets the same 36-character
        // name on every call.
        String name = UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)).toString();
        return new File(getDirectory(), name).getAbsolutePath();
    }

    public synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    public synchronized void setCached(String key, boolean cached) {
        item(key).cached = cached;
    }

    public synchronized void setPosition(String key, int position) {
        item(key).position = position;
    }

    public void setDuration(String key, int duration, CacheItem.CacheStatus status) {
        synchronized (this) {
            item(key).duration = duration;
        }
        setStatus(key, status);
    }

    public void setStatus(String key, CacheItem.CacheStatus status) {
        synchronized (this) {
            item(key).status = status;
        }
        // The listener runs on the calling thread after the lock is released.
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    /**
     * Takes in the entries of other; for a key both hold, the entry of other wins.
     */
    public void merge(AudioCacheMap other) {
        // other's values are copied under its own lock first, so the two locks are never held
        // together; the list holds the same CacheItem objects, not copies, and both maps then
        // share them.
        List<CacheItem> others;
        synchronized (other) {
            others = new ArrayList<>(other.items.values());
        }
        synchronized (this) {
            for (CacheItem item : others) {
                // other's entries arrive oldest first, so they become this map's newest in their
                // own order; once the map is past size, this map's oldest entries are dropped and
                // their files deleted.
                put(item);
            }
        }
    }

    public synchronized void write(OutputStream out) throws IOException {
        JSONArray array = new JSONArray();
        try {
            for (CacheItem item : items.values()) {
                array.put(new JSONObject()
                        .put("key", item.key)
                        .put("path", item.path)
                        .put("status", item.status.name())
                        .put("cached", item.cached)
                        .put("position", item.position)
                        .put("duration", item.duration));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        out.write(array.toString().getBytes(StandardCharsets.UTF_8));
    }

    public synchronized void read(InputStream in) throws IOException {
        try {
            // Array order is recency order, so the first entry read ends up least recently used;
            // if there are more entries than size, the first ones read are dropped and their files
            // deleted. Bad JSON or an unknown status name throws IOException, and the entries put
            // before it stay.
            JSONArray array = new JSONArray(new String(readAll(in), StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem(object.getString("key"));
                item.path = object.getString("path");
                item.status = CacheItem.CacheStatus.valueOf(object.getString("status"));
                item.cached = object.getBoolean("cached");
                item.position = object.getInt("position");
                item.duration = object.getInt("duration");
                put(item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        // The first set on an unknown key creates its entry with CacheItem's defaults, READY with
        // an empty path, and may drop the oldest entry.
        if (item == null) {
            item = new CacheItem(key);
            put(item);
        }
        return item;
    }

    /**
     * Past size entries, the least recently used one goes: its file is deleted and the result
     * handed to deleteListener.
     */
    private void put(CacheItem item) {
        items.put(item.key, item);
        Iterator<CacheItem> eldest = items.values().iterator();
        // Example, size 2 holding A then B: putting C makes A, B, C, and A, first in iteration, is
        // removed; with size 0, hasNext ends the loop once the map is empty.
        while (items.size() > size && eldest.hasNext()) {
            CacheItem dropped = eldest.next();
            eldest.remove();
            // An entry with no path, or whose file is gone, is dropped with no listener call; the
            // listener hears only attempted deletions.
            if (dropped.path.length() > 0) {
                File file = new File(dropped.path);
                if (file.exists()) {
                    boolean success = file.delete();
                    if (deleteListener != null) {
                        deleteListener.onDeleted(dropped.key, dropped.path, success);
                    }
                }
            }
        }
    }
}
