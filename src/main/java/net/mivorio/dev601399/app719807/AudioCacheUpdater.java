/*
 * Runs on the worker thread in the foreground and finds the cache map of the named file. When no
 * map is registered, it reads the file and registers the result, so later lookups share that
 * instance. If the item is present, it sets the downloaded flag and DOWNLOADED status, then
 * rewrites the whole file. Any IOException from opening, parsing or writing the file ends in
 * ERROR.
 */
package net.mivorio.dev601399.app719807;

import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a download that finished for a cache file other than the current one: marks the item
 * KEY downloaded in that file's map, read from its file when it isn't registered, writes the file
 * back and replies SAVED; CANCELLED when the map has no such item; ERROR when reading or writing
 * fails.
 */
public class AudioCacheUpdater extends ReplyingIntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        startForeground(2, new NotificationCompat.Builder(this, "audio_cache")
            .setSmallIcon(android.R.drawable.stat_sys_download_done).build());
        String fileName = request.getStringExtra("net.mivorio.dev601399.app719807.extra.AUDIO_CACHE_FILENAME");
        String fromUri = request.getStringExtra("net.mivorio.dev601399.app719807.extra.KEY");
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
            if (cacheMap == null) {
                // A missing file makes openFileInput throw FileNotFoundException, an IOException,
                // so nothing is registered and the reply is ERROR.
                cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                try (InputStream in = openFileInput(fileName)) {
                    cacheMap.read(in);
                }
                AudioCacheService.registerCacheMap(fileName, cacheMap);
            }
            if (!cacheMap.contains(fromUri)) {
                reply("CANCELLED", request);
            } else {
                cacheMap.setDownloaded(fromUri, true);
                // A map created here has no status listener attached.
                cacheMap.setStatus(fromUri, CacheItem.ItemStatus.DOWNLOADED);
                try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
                    cacheMap.write(out);
                }
                reply("SAVED", request);
            }
        } catch (IOException e) {
            reply("ERROR", request);
        }
        stopForeground(STOP_FOREGROUND_REMOVE);
    }
}
