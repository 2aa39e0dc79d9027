/*
 * Keeps one cache record per episode URI in insertion order. Several threads share a map, so
 * readers take the map's lock and never create entries. Writers go through entry(), which creates
 * entries on demand but never for EMPTY or a blank key. save and load use a versioned binary
 * layout. merge folds a newer map in, copying the other map's entries under its own lock before
 * taking this one's. Listener callbacks are made after the lock is released.
 */
package com.mivorio.dev381207.app648057;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * What the cache knows of each episode, keyed by its source URI: the cache status, whether a
 * complete download is on disk and where, and the saved playback position in milliseconds. One map
 * is kept per cache file name (see AudioCacheService.getCacheMap); the saver, loader and updater
 * services write and read it with save and load, so every method is synchronized.
 */
public class AudioCacheMap {

    /** Told when the map itself deleted a downloaded file, and whether that worked. */
    public interface DeleteListener {
        void onFileDeleted(String filename, String path, boolean success);
    }

    /** The "no map" value; it stays empty. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** Written first in a saved map, so a file of another format is refused. */
    private static final int FILE_VERSION = 1;

    /**
     * Called from setStatus after the lock is released, on whatever thread changed the status.
     */
    public StatusListener statusListener;
    public DeleteListener deleteListener;

    /**
     * Insertion order is kept, so save writes entries in the order they were first recorded and
     * load rebuilds that same order.
     */
    private final Map<String, Entry> entries = new LinkedHashMap<>();

    /**
     * A new entry has status NONE, is not cached, has path "" and position 0; path is never null.
     */
    private static final class Entry {
        CacheItem.CacheState state = CacheItem.CacheState.NONE;
        boolean cached;
        String path = "";
        int progress;

        /**
         * Used by merge so the two maps never share Entry objects, whose fields are changed in
         * place.
         */
        Entry copy() {
            Entry entry = new Entry();
            entry.state = state;
            entry.cached = cached;
            entry.path = path;
            entry.progress = progress;
            return entry;
        }
    }

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Callers must hold the map's lock. This returns null for EMPTY, a null key or an empty key,
     * which makes every setter a no-op for them.
     */
    private Entry entry(String key) {
        Entry entry = entries.get(key);
        if (entry == null && this != EMPTY && key != null && key.length() > 0) {
            entry = new Entry();
            entries.put(key, entry);
        }
        return entry;
    }

    public synchronized boolean isInMap(String key) {
        return key != null && entries.containsKey(key);
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        // Lookups use get rather than entry(), so reading an unknown key never adds it.
        Entry entry = key != null ? entries.get(key) : null;
        return entry != null ? entry.state : CacheItem.CacheState.NONE;
    }

    /**
     * Records the status and tells the status listener, if one is set.
     */
    public void setStatus(String key, CacheItem.CacheState status) {
        // Only the write is locked; the listener is called after the lock is released, so a
        // listener that calls back into the map or blocks does not hold it.
        synchronized (this) {
            Entry entry = entry(key);
            if (entry == null || status == null)
                return;
            entry.state = status;
        }
        StatusListener listener = statusListener;
        if (listener != null)
            listener.setStatus(key, status);
    }

    /** The saved playback position in milliseconds, 0 for an unknown key. */
    public synchronized int getProgress(String key) {
        Entry entry = key != null ? entries.get(key) : null;
        return entry != null ? entry.progress : 0;
    }

    public synchronized void setProgress2(String key, int progress2) {
        Entry entry = entry(key);
        if (entry != null)
            entry.progress = progress2;
    }

    /**
     * Each half takes the lock separately, so another thread can see the new position before the
     * new status.
     */
    public void setProgressAndStatus(String key, int progress2, CacheItem.CacheState status) {
        setProgress2(key, progress2);
        setStatus(key, status);
    }

    public synchronized boolean isCached(String key) {
        Entry entry = key != null ? entries.get(key) : null;
        return entry != null && entry.cached;
    }

    public synchronized void setCached(String key, boolean cached) {
        Entry entry = entry(key);
        if (entry != null)
            entry.cached = cached;
    }

    /**
     * The absolute path of a key's file. The screens also pass what CacheItem.fileName holds, so a
     * name that is not a key resolves too: an absolute path as itself, a bare name inside the cache
     * directory. Unknown keys with no path give "".
     */
    public synchronized String getFilePath(String key) {
        // A key that has an entry always returns that entry's path, even an empty one, before the
        // fallbacks are tried.
        if (key == null || key.length() == 0)
            return "";
        Entry entry = entries.get(key);
        if (entry != null)
            return entry.path;
        if (key.startsWith("/"))
            return key;
        if (key.contains("://"))
            return "";
        return new File(getCacheDirectory(), key).getAbsolutePath();
    }

    public synchronized void setFilePath(String key, String path) {
        Entry entry = entry(key);
        if (entry != null)
            entry.path = path != null ? path : "";
    }

    /**
     * The app's own folder on external storage that downloads go to (the same folder
     * Context.getExternalFilesDir gives, so no storage permission is needed from API 19).
     */
    public String getCacheDirectory() {
        // The path is built by hand from the external storage root and the class's package name,
        // so it follows the package of this class.
        File root = Environment.getExternalStorageDirectory();
        return new File(root, "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio_cache").getAbsolutePath();
    }

    /**
     * A file path in the cache directory for a URI: the URI's last path segment, made safe for a
     * file name, behind the URI's hash, so two URIs ending in the same name get different files.
     * For example "http://host/a/show.mp3?x=1" gives ".../audio_cache/&lt;hash&gt;_show.mp3".
     */
    public String generateFilePath(String uri) {
        String name = uri != null ? uri : "";
        int end = name.length();
        int query = name.indexOf('?');
        if (query >= 0)
            end = query;
        int fragment = name.indexOf('#');
        // A '#' counts only when it comes before the query; a '#' inside the query is already cut
        // off with it.
        if (fragment >= 0 && fragment < end)
            end = fragment;
        name = name.substring(0, end);
        int slash = name.lastIndexOf('/');
        if (slash >= 0)
            name = name.substring(slash + 1);
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        // The last 64 characters are kept rather than the first, so the file extension survives a
        // long name.
        if (name.length() > 64)
            name = name.substring(name.length() - 64);
        // The hash covers the whole URI, query included, so URIs differing only in the query get
        // different files. %08x prints a negative hashCode as eight unsigned hex digits. A null or
        // empty-named URI gives a file named by the hash alone, "00000000" for null.
        String hash = String.format(Locale.US, "%08x", uri != null ? uri.hashCode() : 0);
        return new File(getCacheDirectory(), name.length() > 0 ? hash + "_" + name : hash).getAbsolutePath();
    }

    /**
     * The returned item carries state, cached flag and path, but not the saved position.
     */
    public synchronized CacheItem getCacheItem(String key) {
        Entry entry = key != null ? entries.get(key) : null;
        if (entry == null)
            return CacheItem.empty();
        CacheItem item = new CacheItem();
        item.state = entry.state;
        item.cached = entry.cached;
        item.fileName = entry.path;
        return item;
    }

    /**
     * Folds another map into this one. The other map's entries are the newer ones, so their
     * status and position win. A download that only one side records is kept. When both record a
     * download at different paths, the other's is kept and this map's file is deleted, which the
     * delete listener is told of.
     */
    public void merge(AudioCacheMap other) {
        // Merging into itself or into EMPTY, or merging null, changes nothing.
        if (other == null || other == this || this == EMPTY)
            return;
        Map<String, Entry> theirs;
        // The other map is copied under its own lock, which is released before this map's lock is
        // taken. Neither lock is ever held with the other, so two maps merging into each other
        // cannot deadlock.
        synchronized (other) {
            theirs = new LinkedHashMap<>();
            for (Map.Entry<String, Entry> e : other.entries.entrySet())
                theirs.put(e.getKey(), e.getValue().copy());
        }
        // Files to delete are collected under the lock and deleted after it is released, so slow
        // disk work does not block readers.
        Map<String, String> dropped = new LinkedHashMap<>();
        synchronized (this) {
            for (Map.Entry<String, Entry> e : theirs.entrySet()) {
                Entry mine = entries.get(e.getKey());
                Entry their = e.getValue();
                if (mine == null) {
                    entries.put(e.getKey(), their);
                    continue;
                }
                // Status and position always come from the other map, even when it only knows
                // defaults for the key.
                mine.state = their.state;
                mine.progress = their.progress;
                if (their.cached) {
                    // Only a file this side recorded as a complete download at a different,
                    // non-empty path is deleted; a matching path is left alone.
                    if (mine.cached && mine.path.length() > 0 && !mine.path.equals(their.path))
                        dropped.put(e.getKey(), mine.path);
                    mine.cached = true;
                    mine.path = their.path;
                } else if (!mine.cached && their.path.length() > 0) {
                    mine.path = their.path;
                }
            }
        }
        for (Map.Entry<String, String> e : dropped.entrySet()) {
            File file = new File(e.getValue());
            // A file that is already gone counts as a successful delete.
            boolean success = file.delete() || !file.exists();
            DeleteListener listener = deleteListener;
            if (listener != null)
                listener.onFileDeleted(e.getKey(), e.getValue(), success);
        }
    }

    /** Writes the map to the stream (which is left open). */
    public synchronized void save(OutputStream stream) throws IOException {
        // The DataOutputStream is not closed, since that would close the caller's stream.
        DataOutputStream out = new DataOutputStream(stream);
        out.writeInt(FILE_VERSION);
        out.writeInt(entries.size());
        for (Map.Entry<String, Entry> e : entries.entrySet()) {
            Entry entry = e.getValue();
            // writeUTF fails with UTFDataFormatException for strings longer than 65535 encoded
            // bytes, which aborts the whole save.
            out.writeUTF(e.getKey());
            // The state is stored by enum name, so renaming a CacheState constant turns saved
            // entries into NONE on load.
            out.writeUTF(entry.state.name());
            out.writeBoolean(entry.cached);
            out.writeUTF(entry.path);
            out.writeInt(entry.progress);
        }
        // Flushes the wrapper's buffered bytes into the caller's stream before returning.
        out.flush();
    }

    /**
     * Reads a map written by save. Entries whose state name is unknown come back as NONE.
     */
    public static AudioCacheMap load(InputStream stream, DeleteListener deleteListener) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        // Any other leading int, such as from a truncated or foreign file, is refused before
        // anything is read into a map.
        if (in.readInt() != FILE_VERSION)
            throw new IOException("Unknown cache file version.");
        AudioCacheMap map = new AudioCacheMap(deleteListener);
        // A zero or negative count yields an empty map. A stream shorter than the count ends in
        // EOFException, and no partial map is returned.
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String key = in.readUTF();
            Entry entry = new Entry();
            String state = in.readUTF();
            try {
                entry.state = CacheItem.CacheState.valueOf(state);
            } catch (IllegalArgumentException e) {
                entry.state = CacheItem.CacheState.NONE;
            }
            entry.cached = in.readBoolean();
            entry.path = in.readUTF();
            entry.progress = in.readInt();
            // A key that appears twice keeps its last record.
            map.entries.put(key, entry);
        }
        return map;
    }
}
