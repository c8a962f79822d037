/*
 * Declares the cache's contract: lookups by source URI for an item's status, cached flag and
 * paths, setters that change one item, and a listener that hears status changes. AudioCacheMap
 * implements it.
 */
package com.callevio.masmo3akichkabdil7amid;

public interface AudioCache {
    interface Listener {
        void onStatusChanged(String fromUri, CacheItem.Status status);
    }

    boolean contains(String fromUri);

    boolean isCached(String fromUri);

    CacheItem.Status getStatus(String fromUri);

    String getPath(String fromUri);

    String getTempPath(String fromUri);

    String createPath(String fromUri);

    CacheItem getItem(String fromUri);

    String getDirectory();

    void setListener(Listener listener);

    void setItemPriority(String fromUri, int priority);

    void setItemState(String fromUri, int priority, CacheItem.Status status);

    void setStatus(String fromUri, CacheItem.Status status);

    void setItemPath(String fromUri, String path);

    void setItemFlag(String fromUri, boolean flag);
}
