/*
 * Plain state record whose package-private fields AudioCacheMap sets under its lock and whose
 * public getters read them.
 */
package net.mivorio.dev601399.app719807;

/**
 * One item of an AudioCacheMap: the file that holds the audio of a source URI and its state.
 */
public class CacheItem {
    public enum ItemStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /**
     * Empty means the item has no file yet, so AudioCacheMap.pathOf yields an empty path.
     */
    String fileName = "";
    boolean downloaded;
    int progress;
    ItemStatus status = ItemStatus.READY;

    public static CacheItem empty() {
        return new CacheItem();
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public int getProgress() {
        return progress;
    }

    public ItemStatus getStatus() {
        return status;
    }
}
