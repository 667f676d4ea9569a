package net.mivorio.dev601399.app719807;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under EXTRA_FILENAME to that file in the app's files directory, in the
 * foreground, and replies SAVED, CANCELLED when no map is registered, or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST = "net.mivorio.dev601399.app719807.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    private void reply(String name, Intent request) {
        Intent intent = new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent.putExtras(request));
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
        stopForeground(STOP_FOREGROUND_REMOVE);
    }
}
