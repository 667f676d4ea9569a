/*
 * Saves a registered cache map on the IntentService worker thread while holding a foreground
 * notification on channel audio_cache. The map's write takes a snapshot under its lock, so the
 * service may keep changing the map meanwhile. The file is replaced in private mode, and the
 * foreground state is dropped after every outcome.
 */
package net.mivorio.dev601399.app719807;

import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under EXTRA_FILENAME to that file in the app's files directory, in the
 * foreground, and replies SAVED, CANCELLED when no map is registered, or ERROR.
 */
public class AudioCacheSaver extends ReplyingIntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        startForeground(1, new NotificationCompat.Builder(this, "audio_cache")
            .setSmallIcon(android.R.drawable.stat_sys_download_done).build());
        String fileName = request.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
        if (cacheMap == null) {
            reply("CANCELLED", request);
        } else {
            try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
                cacheMap.write(out);
                reply("SAVED", request);
            } catch (IOException e) {
                reply("ERROR", request);
            }
        }
        // Reached on every path, since IOException is caught and both replies fall through to
        // here.
        stopForeground(STOP_FOREGROUND_REMOVE);
    }
}
