/*
 * Checks eviction order and file deletion, merge replacement and readiness, and the JSON round
 * trip of AudioCacheMap.
 */
package net.mivorio.dev601399.app719807;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The rules of the cache map that downloading, deleting, saving and loading rest on. */
public class AudioCacheMapTest {
    @Test
    public void addingPastTheSizeDropsTheLeastRecentlyUsedItemAndItsFile() throws IOException {
        List<String> told = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(2, (fromUri, path, deleted) -> told.add(fromUri + " " + path + " " + deleted));
        map.setFileName("a", map.generateFileName("http://host/a.mp3?x=1"));
        map.setFileName("b", map.generateFileName("http://host/b.mp3"));
        // Each generated name is a fresh UUID, so two URIs never share a file, and the extension
        // survives the query.
        assertNotEquals(map.getFileName("a"), map.getFileName("b"));
        assertTrue(map.getFileName("a").endsWith(".mp3"));
        // Only b's file exists on disk, so only b's eviction can delete a file.
        new File(map.getDirectory()).mkdirs();
        File fileB = new File(map.getPath("b"));
        assertTrue(fileB.createNewFile());
        // getItem counts as an access and moves a ahead of b, so adding the third item c evicts b,
        // the least recently used.
        map.getItem("a");
        map.setStatus("c", CacheItem.ItemStatus.QUEUED);

        assertFalse(map.contains("b"));
        assertTrue(map.contains("a"));
        assertFalse(fileB.exists());
        // The listener hears of b alone, with deleted true.
        assertEquals(List.of("b " + fileB.getPath() + " true"), told);
    }

    @Test
    public void mergeReplacesItemsAndOnlyDownloadedItemsAreReady() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setStatus("a", CacheItem.ItemStatus.ERROR);
        map.setStatus("b", CacheItem.ItemStatus.DOWNLOADED);
        AudioCacheMap newer = new AudioCacheMap(10, null);
        newer.setProgressStatus("a", 7, CacheItem.ItemStatus.DOWNLOADING);
        newer.setDownloaded("a", true);
        // a is replaced by newer's item rather than combined with it, taking its status, progress
        // and flag.
        map.merge(newer);

        assertEquals(CacheItem.ItemStatus.DOWNLOADING, map.getItem("a").getStatus());
        assertEquals(7, map.getItem("a").getProgress());
        assertTrue(map.isReady("a"));
        // b has DOWNLOADED status but no downloaded flag, so isReady is false; c was never added.
        assertFalse(map.isReady("b"));
        assertFalse(map.isReady("c"));
        // b never got a file name, so its path is empty.
        assertEquals("", map.getPath("b"));
    }

    @Test
    public void writtenMapReadsBackTheSame() throws IOException {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setFileName("a", "a.mp3");
        map.setDownloaded("a", true);
        map.setProgressStatus("b", 3, CacheItem.ItemStatus.CANCELLED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        map.write(out);
        AudioCacheMap read = new AudioCacheMap(10, null);
        read.read(new ByteArrayInputStream(out.toByteArray()));
        ByteArrayOutputStream again = new ByteArrayOutputStream();
        read.write(again);

        // Equal text shows read rebuilt the same items in the same order.
        assertEquals(out.toString(), again.toString());
        assertEquals(map.getPath("a"), read.getPath("a"));
        assertTrue(read.isReady("a"));
    }
}
