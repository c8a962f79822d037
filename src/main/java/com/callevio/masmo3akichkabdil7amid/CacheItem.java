/*
 * Holds one cache entry's path, priority, status and cached flag and parcels those fields. A new
 * item has path "", priority 0 and status NONE, and is not cached.
 */
package com.callevio.masmo3akichkabdil7amid;

import android.os.Parcel;
import android.os.Parcelable;

public class CacheItem implements Parcelable {
    public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR }

    String path = "";
    int priority;
    Status status = Status.NONE;
    /**
     * True while the downloaded file is in the cache.
     */
    boolean cached;

    public static CacheItem empty() {
        return new CacheItem();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeInt(priority);
        // Status travels as its name and CREATOR maps it back with valueOf, so both sides must
        // share the same constants.
        dest.writeString(status.name());
        // The flag travels as an int, 1 or 0; any nonzero value reads back as true.
        dest.writeInt(cached ? 1 : 0);
    }

    public static final Creator<CacheItem> CREATOR = new Creator<CacheItem>() {
        @Override
        public CacheItem createFromParcel(Parcel in) {
            CacheItem item;

            item = new CacheItem();
            item.path = in.readString();
            item.priority = in.readInt();
            item.status = Status.valueOf(in.readString());
            item.cached = in.readInt() != 0;
            return item;
        }

        @Override
        public CacheItem[] newArray(int size) {
            return new CacheItem[size];
        }
    };
}
