package com.TeldeTix.berkah;

import android.util.AtomicFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Audio urls mapped to their items, with a folder of the map's own for the downloaded files.
 * The saver and the updater read a map off the main thread while the service changes it.
 */
public class AudioCacheMap {
    public interface MapListener {
        void onFileDeleted(String url, String path, boolean success);
    }

    /**
     * One shared instance with no map listener, and a folder named when the class loads.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Neither listener is final. Each use copies it into a local first, so a change between the
     * null check and the call can't give null.
     */
    MapListener mapListener;
    AudioCacheApi.StatusListener statusListener;
    private final String directory;
    /**
     * ConcurrentHashMap lets the saver and updater iterate while the service adds items. It takes
     * no null key: item() throws on a null url, while find() returns null.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(MapListener mapListener) {
        // Each new map gets its own folder under the temp dir, named by a random UUID. The folder
        // is not created here.
        this(mapListener, new File(System.getProperty("java.io.tmpdir"),
                "audio_cache_" + UUID.randomUUID()).getPath());
    }

    private AudioCacheMap(MapListener mapListener, String directory) {
        this.mapListener = mapListener;
        this.directory = directory;
    }

    private CacheItem find(String url) {
        return url != null ? items.get(url) : null;
    }

    /**
     * Creates the item on first use, so every setter adds an entry for an unknown url.
     */
    private CacheItem item(String url) {
        return items.computeIfAbsent(url, CacheItem::new);
    }

    public void setItemSize(String url, int size) {
        item(url).size = size;
    }

    public void setItemEnabled(String url, boolean enabled) {
        item(url).enabled = enabled;
    }

    public void setItemStatus(String url, CacheItem.ItemStatus status) {
        CacheItem item = item(url);
        // The listener hears only real changes; setting the same status again is silent.
        if (item.status != status) {
            item.status = status;
            AudioCacheApi.StatusListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(url, status);
            }
        }
    }

    public boolean hasItem(String url) {
        return find(url) != null;
    }

    /** An item is saved when it is enabled and has a file. */
    public boolean isSaved(String url) {
        CacheItem item = find(url);
        return item != null && item.enabled && !item.file.isEmpty();
    }

    public String getItemPath(String url) {
        CacheItem item = find(url);
        // Gives "", not null, for an unknown url or one with no file yet.
        return item != null ? item.file : "";
    }

    public CacheItem getItem(String url) {
        CacheItem item = find(url);
        // A new empty item each time, never stored in the map.
        return item != null ? item : CacheItem.empty();
    }

    public String getDirectory() {
        return directory;
    }

    /** A file name for the data of the url, unique to the url within the folder. */
    public String createFileName(String url) {
        // Example: ".../dir/a b.mp3?x=1#t" loses "?x=1#t", and its last segment "a b.mp3" becomes
        // "a_b.mp3".
        String name = url.replaceAll("[?#].*", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // The hex hash of the whole url goes in front, so the same last segment under another path
        // or query gets another name.
        return Integer.toHexString(url.hashCode()) + "_" + name;
    }

    /** Places the item's file, by name, in this map's folder. */
    public void setItemFileName(String url, String filename) {
        setItemPath(url, new File(directory, filename).getPath());
    }

    public void setItemPath(String url, String path) {
        item(url).file = path;
    }

    /**
     * Folds the other map's items into this one. Where both hold a file for one url at different
     * paths, the one on disk and enabled is kept (this map's when both or neither are) and the
     * other file deleted, each deletion reported to mapListener.
     */
    public void merge(AudioCacheMap other) {
        for (CacheItem theirs : other.items.values()) {
            CacheItem ours = items.get(theirs.url);
            CacheItem dropped = theirs;
            // Theirs wins when we have no item, when ours has no file, or when only theirs is
            // enabled and on disk. Otherwise ours stays and theirs is the one dropped.
            if (ours == null || ours.file.isEmpty() || (isOnDisk(theirs) && !isOnDisk(ours))) {
                // Stores a copy, so the two maps never share one item object.
                items.put(theirs.url, theirs.copy());
                // Null here when this map had no item for the url.
                dropped = ours;
            }
            String kept = items.get(theirs.url).file;
            // Deletes neither the kept path nor a file already gone; one path held by both maps
            // survives.
            if (dropped != null && !dropped.file.isEmpty() && !dropped.file.equals(kept)
                    && new File(dropped.file).exists()) {
                // A failed delete is still reported, with success false.
                boolean success = new File(dropped.file).delete();
                MapListener listener = mapListener;
                if (listener != null) {
                    listener.onFileDeleted(dropped.url, dropped.file, success);
                }
            }
        }
    }

    /**
     * Needs both: a disabled item's file doesn't count even if it exists.
     */
    private static boolean isOnDisk(CacheItem item) {
        return item.enabled && new File(item.file).exists();
    }

    /** Writes the whole map, its folder and items, as JSON text. */
    public void write(File file) throws IOException, JSONException {
        JSONArray list = new JSONArray();
        for (CacheItem item : items.values()) {
            list.put(new JSONObject()
                    .put("url", item.url)
                    .put("file", item.file)
                    .put("size", item.size)
                    .put("enabled", item.enabled)
                    .put("status", item.status.name()));
        }
        // The folder is saved so that a read map keeps pointing at the same files. The data is
        // built before startWrite, so a JSONException can't strike mid-write.
        byte[] data = new JSONObject().put("directory", directory).put("items", list).toString()
                .getBytes(StandardCharsets.UTF_8);
        // AtomicFile keeps a backup until finishWrite, so a failed write leaves the previous
        // contents readable.
        AtomicFile atomicFile = new AtomicFile(file);
        FileOutputStream out = atomicFile.startWrite();
        try {
            out.write(data);
            atomicFile.finishWrite(out);
        } catch (IOException e) {
            atomicFile.failWrite(out);
            throw e;
        }
    }

    /** Reads a map written by write(), with no listeners set. */
    public static AudioCacheMap read(File file) throws IOException, JSONException {
        // readFully restores a backup left by an unfinished write before reading.
        JSONObject json = new JSONObject(new String(new AtomicFile(file).readFully(),
                StandardCharsets.UTF_8));
        // Keeps the saved folder rather than making a new temp one.
        AudioCacheMap map = new AudioCacheMap(null, json.getString("directory"));
        JSONArray list = json.getJSONArray("items");
        // A missing key or wrong type throws JSONException; an unknown status name throws
        // IllegalArgumentException from valueOf.
        for (int i = 0; i < list.length(); i++) {
            JSONObject entry = list.getJSONObject(i);
            CacheItem item = new CacheItem(entry.getString("url"));
            item.file = entry.getString("file");
            item.size = entry.getInt("size");
            item.enabled = entry.getBoolean("enabled");
            item.status = CacheItem.ItemStatus.valueOf(entry.getString("status"));
            // A later entry for the same url replaces an earlier one.
            map.items.put(item.url, item);
        }
        return map;
    }
}
