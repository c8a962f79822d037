/*
 * Holds cache items in memory keyed by source URI and implements the AudioCache lookups and
 * setters. Getters never add entries: an unknown URI reads as a fresh default item, while each
 * setter creates the entry on first use. Only status changes reach the listener. The map parcels
 * itself so services can pass it in intents, and AudioCacheSaver and AudioCacheLoader read its
 * package-private items directly.
 */
package com.callevio.masmo3akichkabdil7amid;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache itself: items keyed by the URI they are downloaded from. The listener is not parcelled.
 */
public class AudioCacheMap implements AudioCache, Parcelable {
    public static final AudioCacheMap DEFAULT = new AudioCacheMap();

    /**
     * LinkedHashMap keeps insertion order, so parcels and saved files list items in the order they
     * were first set.
     */
    final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    private AudioCache.Listener listener;

    /**
     * The setters create the item when it is absent.
     */
    private CacheItem item(String fromUri) {
        return items.computeIfAbsent(fromUri, key -> new CacheItem());
    }

    @Override
    public boolean contains(String fromUri) {
        return items.containsKey(fromUri);
    }

    @Override
    public boolean isCached(String fromUri) {
        return getItem(fromUri).cached;
    }

    @Override
    public CacheItem.Status getStatus(String fromUri) {
        return getItem(fromUri).status;
    }

    @Override
    public String getPath(String fromUri) {
        return getItem(fromUri).path;
    }

    @Override
    public String getTempPath(String fromUri) {
        String path = getPath(fromUri);
        // With no path this returns "" rather than ".tmp"; a path of /x/y gives /x/y.tmp.
        return (path.length() > 0) ? path + ".tmp" : "";
    }

    /**
     * A path in the cache directory for fromUri where no file stands yet.
     */
    @Override
    public String createPath(String fromUri) {
        File file;
        int n = 0;

        do {
            // The name is the URI's hash as eight hex digits plus a counter: hash 0x1a2b gives
            // 00001a2b_0, then 00001a2b_1 if that file exists. A negative hash prints as its
            // two's-complement digits.
            file = new File(getDirectory(), String.format("%08x_%d", fromUri.hashCode(), n++));
        } while (file.exists());
        return file.getPath();
    }

    @Override
    public CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // The empty item is a new instance that is not stored, so changes to it are lost. It reads
        // as path "", priority 0, status NONE, not cached.
        return (item != null) ? item : CacheItem.empty();
    }

    @Override
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.callevio.masmo3akichkabdil7amid/files/audio").getPath();
    }

    @Override
    public void setListener(AudioCache.Listener listener) {
        this.listener = listener;
    }

    @Override
    public void setItemPriority(String fromUri, int priority) {
        item(fromUri).priority = priority;
    }

    @Override
    public void setItemState(String fromUri, int priority, CacheItem.Status status) {
        // Priority is set first, so a listener called from setStatus already sees the new
        // priority.
        setItemPriority(fromUri, priority);
        setStatus(fromUri, status);
    }

    @Override
    public void setStatus(String fromUri, CacheItem.Status status) {
        item(fromUri).status = status;
        // The listener is called after the field is set, so it can read the new status back.
        if (listener != null) listener.onStatusChanged(fromUri, status);
    }

    @Override
    public void setItemPath(String fromUri, String path) {
        item(fromUri).path = path;
    }

    @Override
    public void setItemFlag(String fromUri, boolean flag) {
        item(fromUri).cached = flag;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the count, then each key followed by its item; CREATOR reads them back in the
        // same order.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            dest.writeString(entry.getKey());
            entry.getValue().writeToParcel(dest, flags);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map;

            map = new AudioCacheMap();
            for (int n = in.readInt(); n > 0; n--) {
                map.items.put(in.readString(), CacheItem.CREATOR.createFromParcel(in));
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
