/*
 * Streams one URL into a file on the IntentService worker thread. It replies DOWNLOADING before
 * connecting, PROGRESS while copying, then DOWNLOADED, CANCELLED or ERROR. HTTP error codes and
 * content types listed as unacceptable are turned into IOExceptions, so every failure goes through
 * the one catch that removes the partial file.
 */
package net.mivorio.dev601399.app719807;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * Downloads EXTRA_FROM_URI (http, https or file) to EXTRA_TO_PATH on its worker thread and replies
 * on LocalBroadcastManager with the request's extras carried back.
 */
public class FileDownloader extends ReplyingIntentService {
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        File toFile = new File(request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // An existing target is kept unless the request asks to overwrite it.
        if (toFile.exists() && !request.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false)) {
            reply("CANCELLED", request);
            return;
        }
        reply("DOWNLOADING", request);
        try {
            URLConnection connection = new URL(request.getStringExtra(AudioCacheService.EXTRA_FROM_URI)).openConnection();
            connection.setRequestProperty("Accept", request.getStringExtra("net.mivorio.dev601399.app719807.extra.ACCEPT_HEADER"));
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                if (http.getResponseCode() >= 400)
                    throw new IOException("HTTP " + http.getResponseCode() + " " + http.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra("net.mivorio.dev601399.app719807.extra.UNACCEPTABLE_MIME_TYPES");
            // Parameters are cut and the type is lower-cased before the lookup, so "text/html;
            // charset=utf-8" is compared as "text/html".
            if (type != null && unacceptable != null && unacceptable.contains(type.replaceAll(";.*", "").trim().toLowerCase()))
                throw new IOException("Unacceptable content type " + type);
            long total = connection.getContentLengthLong();
            // Reports about every hundredth of the body, but never more often than every 64 KiB;
            // an unknown length of -1 gives the 64 KiB floor. For 100,000 bytes read 8192 at a
            // time, the step is 65,536. Progress then goes out at 65,536 bytes and again at
            // 100,000, where done equals total.
            long step = Math.max(total / 100, 64 * 1024);
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                long reported = 0;
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    if (done - reported >= step || done == total) {
                        reported = done;
                        Intent progress = new Intent().putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, done)
                            .putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, total);
                        reply("PROGRESS", progress.putExtras(request));
                    }
                }
            }
            reply("DOWNLOADED", request);
        } catch (IOException e) {
            // Removes the partial file; String.valueOf turns a null message into "null".
            toFile.delete();
            Intent error = new Intent().putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, String.valueOf(e.getMessage()));
            reply("ERROR", error.putExtras(request));
        }
    }
}
