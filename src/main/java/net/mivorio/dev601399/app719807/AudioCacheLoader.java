/*
 * Runs on the IntentService worker thread. It checks that the requested cache file may be loaded,
 * parses it into a fresh map sized by AudioCacheService, registers that map under the file name
 * and answers through reply(). A merge-and-delete request is refused for a name the service has
 * marked not found, even when the file still exists.
 */
package net.mivorio.dev601399.app719807;

import android.content.Intent;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file EXTRA_FILENAME into a new map, registers it under that name and replies
 * LOADED; FILE_NOT_FOUND when the file is missing or, for a merge-and-delete load, marked not
 * found; ERROR when it can't be read.
 */
public class AudioCacheLoader extends ReplyingIntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String fileName = request.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        boolean mergeAndDelete = request.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false);
        if (!getFileStreamPath(fileName).exists() || (mergeAndDelete && AudioCacheService.isMarkedNotFound(this, fileName))) {
            reply("FILE_NOT_FOUND", request);
            return;
        }
        AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (InputStream in = openFileInput(fileName)) {
            cacheMap.read(in);
        } catch (IOException e) {
            reply("ERROR", request);
            return;
        }
        // Registration happens only after a complete read, so a failed load never replaces the
        // registered map.
        AudioCacheService.registerCacheMap(fileName, cacheMap);
        reply("LOADED", request);
    }
}
