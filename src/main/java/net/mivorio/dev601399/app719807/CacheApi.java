/*
 * Declares what a bound client may ask of the cache, each request keyed by source URI. A client
 * can queue or force downloads, delete a cached file, and read or set an item's flag, progress,
 * status, path and file name. It can also set one listener for status changes.
 */
package net.mivorio.dev601399.app719807;

import android.app.PendingIntent;

/**
 * The public API of AudioCacheService, reached by a bound client through ServiceBinder.
 */
public interface CacheApi {
    /**
     * AudioCacheMap.setStatus calls this on the thread that set the status, after storing it.
     */
    interface ItemStatusListener {
        void onItemStatusChanged(String fromUri, CacheItem.ItemStatus status);
    }

    void setItemStatusListener(ItemStatusListener listener);
    boolean enqueueDownload(String fromUri);
    boolean queueDownload(String fromUri, boolean force, boolean autoplay, PendingIntent pendingIntent);
    boolean deleteCachedFile(String fromUri);
    String getCacheDirectory();
    CacheItem getCacheItem(String fromUri);
    boolean isItemReady(String fromUri);
    boolean containsItem(String fromUri);
    void setItemFlag(String fromUri, boolean downloaded);
    void setItemProgress(String fromUri, int progress);
    void setItemStatus(String fromUri, CacheItem.ItemStatus status);
    void setItemProgressStatus(String fromUri, int progress, CacheItem.ItemStatus status);
    String getItemPath(String fromUri);
    String getItemFileName(String fromUri);
}
