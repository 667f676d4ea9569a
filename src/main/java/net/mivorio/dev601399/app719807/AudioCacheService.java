/*
 * Keeps an in-memory map from source URIs to cached audio files, downloads missing files, and
 * saves and loads that map to and from named cache files. Commands come in as intents to
 * onStartCommand or as direct calls through the bound CacheApi. They lead to queueDownload,
 * saveCache, startLoad or switchToFile, which hand the work to the FileDownloader,
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater services. Those services reply with
 * local broadcasts, which four inner receivers turn into map updates, counter changes and the
 * service's own broadcasts. The shared state is the current cacheMap, the static cacheMaps
 * registry keyed by file name, the pendingDownloads set, activeDownloadCount for foreground state,
 * the pendingSaveName, loadingFileName and queuedLoadName trio that makes a load wait for a
 * running save, and the lastChangeTime versus lastSaveTime dirty check. onCreate must register the
 * receivers before any reply can be handled.
 */
package net.mivorio.dev601399.app719807;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Both onStartCommand and receivers registered with LocalBroadcastManager run on the main thread,
 * so the plain fields below are changed from that thread by those paths.
 */
@SuppressWarnings("BooleanMethodIsAlwaysInverted")
public class AudioCacheService extends Service implements CacheApi {
    /**
     * onStartCommand matches the incoming action against these constants one by one; an action
     * outside the set falls through every branch and changes nothing.
     */
    @SuppressWarnings({"WeakerAccess", "SpellCheckingInspection"})
    public static final String ACTION_START = "net.mivorio.dev601399.app719807.AudioCache.action.START";
    @SuppressWarnings({"WeakerAccess", "SpellCheckingInspection"})
    public static final String ACTION_SAVE_CACHE = "net.mivorio.dev601399.app719807.AudioCache.action.SAVE_CACHE";
    @SuppressWarnings({"WeakerAccess", "SpellCheckingInspection"})
    public static final String ACTION_LOAD_CACHE = "net.mivorio.dev601399.app719807.AudioCache.action.LOAD_CACHE";
    @SuppressWarnings({"WeakerAccess", "SpellCheckingInspection"})
    public static final String ACTION_DOWNLOAD = "net.mivorio.dev601399.app719807.AudioCache.action.DOWNLOAD";
    @SuppressWarnings({"WeakerAccess", "SpellCheckingInspection"})
    public static final String ACTION_DELETE = "net.mivorio.dev601399.app719807.AudioCache.action.DELETE";
    @SuppressWarnings({"WeakerAccess", "SpellCheckingInspection"})
    public static final String ACTION_SET_ITEM = "net.mivorio.dev601399.app719807.AudioCache.action.SET_ITEM";

    /**
     * Every broadcast below is sent through the local broadcast manager with CATEGORY_DEFAULT
     * added, so a listener's IntentFilter must also list that category or intent matching rejects
     * it.
     */
    @SuppressWarnings("WeakerAccess")
    public static final String BROADCAST_DOWNLOADED = "net.mivorio.dev601399.app719807.AudioCache.broadcast.DOWNLOADED";
    @SuppressWarnings({"WeakerAccess", "SpellCheckingInspection"})
    public static final String BROADCAST_DOWNLOADING = "net.mivorio.dev601399.app719807.AudioCache.broadcast.DOWNLOADING";
    @SuppressWarnings({"WeakerAccess", "SpellCheckingInspection"})
    public static final String BROADCAST_ALREADY_IN_CACHE = "net.mivorio.dev601399.app719807.AudioCache.broadcast.ALREADY_IN_CACHE";
    @SuppressWarnings({"WeakerAccess", "SpellCheckingInspection"})
    public static final String BROADCAST_SAVED = "net.mivorio.dev601399.app719807.AudioCache.broadcast.SAVED";
    @SuppressWarnings({"WeakerAccess", "SpellCheckingInspection"})
    public static final String BROADCAST_LOADED = "net.mivorio.dev601399.app719807.AudioCache.broadcast.LOADED";
    @SuppressWarnings({"WeakerAccess", "SpellCheckingInspection"})
    public static final String BROADCAST_CANCELLED = "net.mivorio.dev601399.app719807.AudioCache.broadcast.CANCELLED";
    @SuppressWarnings({"WeakerAccess", "SpellCheckingInspection"})
    public static final String BROADCAST_STATUS_CHANGE = "net.mivorio.dev601399.app719807.AudioCache.broadcast.STATUS_CHANGE";
    @SuppressWarnings({"WeakerAccess", "SpellCheckingInspection"})
    public static final String BROADCAST_DELETED = "net.mivorio.dev601399.app719807.AudioCache.broadcast.DELETED";
    @SuppressWarnings({"WeakerAccess", "SpellCheckingInspection"})
    public static final String BROADCAST_ERROR = "net.mivorio.dev601399.app719807.AudioCache.broadcast.ERROR";

    /**
     * Also used as the SharedPreferences file name by markNotFound and isMarkedNotFound, so
     * renaming the class moves the not-found marks to a new, empty preference file.
     */
    private static final String TAG = AudioCacheService.class.getSimpleName();
    /**
     * These extras go both ways: the downloader's replies are read with EXTRA_FROM_URI and
     * EXTRA_TO_PATH, and the same keys are put on the DOWNLOADING, DOWNLOADED, ALREADY_IN_CACHE
     * and DELETED broadcasts.
     */
    @SuppressWarnings({"WeakerAccess", "SpellCheckingInspection"})
    public static final String EXTRA_FROM_URI = "net.mivorio.dev601399.app719807.extra.FROM_URI";
    @SuppressWarnings({"WeakerAccess", "SpellCheckingInspection"})
    public static final String EXTRA_TO_PATH = "net.mivorio.dev601399.app719807.extra.TO_PATH";
    @SuppressWarnings({"WeakerAccess", "SpellCheckingInspection"})
    public static final String EXTRA_AUTOPLAY_INTENT = "net.mivorio.dev601399.app719807.extra.AUTOPLAY_INTENT";
    @SuppressWarnings({"WeakerAccess", "SpellCheckingInspection"})
    public static final String EXTRA_AUTOPLAY = "net.mivorio.dev601399.app719807.extra.AUTOPLAY";
    @SuppressWarnings("WeakerAccess")
    public static final String EXTRA_STATUS = "net.mivorio.dev601399.app719807.extra.STATUS";
    @SuppressWarnings({"WeakerAccess", "SpellCheckingInspection"})
    public static final String EXTRA_PROGRESS_BYTES = "net.mivorio.dev601399.app719807.extra.PROGRESS_BYTES";
    @SuppressWarnings({"WeakerAccess", "SpellCheckingInspection"})
    public static final String EXTRA_TOTAL_BYTES = "net.mivorio.dev601399.app719807.extra.TOTAL_BYTES";
    @SuppressWarnings("WeakerAccess")
    public static final String EXTRA_FILENAME = "net.mivorio.dev601399.app719807.extra.FILENAME";
    @SuppressWarnings({"WeakerAccess", "SpellCheckingInspection"})
    public static final String EXTRA_OVERWRITE = "net.mivorio.dev601399.app719807.extra.OVERWRITE";
    @SuppressWarnings("WeakerAccess")
    public static final String EXTRA_ERROR_MESSAGE = "net.mivorio.dev601399.app719807.extra.ERROR_MESSAGE";
    @SuppressWarnings({"WeakerAccess", "SpellCheckingInspection"})
    public static final String EXTRA_FILE = "net.mivorio.dev601399.app719807.extra.FILE";
    @SuppressWarnings("WeakerAccess")
    public static final String EXTRA_ONLY_IF_CHANGED = "net.mivorio.dev601399.app719807.extra.ONLY_IF_CHANGED";
    /**
     * Read from loader replies; when true, the map loaded from that file absorbs the current map,
     * becomes current, and the file itself is deleted and marked not found.
     */
    protected static final String EXTRA_MERGE_AND_DELETE = "net.mivorio.dev601399.app719807.extra.MERGE_AND_DELETE";

    /**
     * Name of the cache file the current map belongs to. While it is empty, saveIfChanged does
     * nothing, because startSave rejects empty names. It is also stamped on each download request,
     * so downloader replies can be matched against it.
     */
    String currentFileName = "";
    /**
     * File whose load is in flight. startLoad will not start a second load of the same name, and
     * each loader reply that ends this load resets it to empty.
     */
    private String loadingFileName;
    /**
     * File whose save is in flight. startSave refuses a second save of that name, and startLoad
     * defers a load of it into queuedLoadName until the saver replies.
     */
    private String pendingSaveName;
    /**
     * Holds at most one deferred load. A newer deferred request overwrites the older one, and the
     * saver receiver starts it once the pending save finishes.
     */
    private String queuedLoadName = "";
    /**
     * URIs handed to FileDownloader whose outcome is not yet handled. Every removal path sets the
     * set back to null once it is empty, so null and empty mean the same thing here.
     */
    private Set<String> pendingDownloads;
    /**
     * hasPendingChanges compares these two millisecond stamps. Both start at 0, so nothing counts
     * as unsaved until a status change or a merge stamps lastChangeTime.
     */
    private long lastSaveTime; // time of the last completed save
    private long lastChangeTime; // time of the last item status change
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder downloadNotificationBuilder;

    /**
     * Number of downloads holding the service in the foreground. Handlers decrement it and clamp
     * it at 0, and the foreground notification is removed when it reaches 0.
     */
    private int activeDownloadCount;

    /**
     * Optional outside listener, set through setItemStatusListener, that is told about each status
     * change after the STATUS_CHANGE broadcast has gone out.
     */
    private CacheApi.ItemStatusListener statusListener;
    /**
     * Given to every map this service creates or makes current, so deletes done by the map come
     * back as either a DELETED broadcast or an ERROR broadcast naming the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(String fromUri, String filePath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(fromUri, filePath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };
    /**
     * Attached as the statusListener of whichever map is current. Each status change stamps
     * lastChangeTime, which is what lets saveIfChanged write the map later.
     */
    private CacheApi.ItemStatusListener itemStatusListener = new CacheApi.ItemStatusListener() {
        @Override
        public final void onItemStatusChanged(String fromUri, CacheItem.ItemStatus status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The enum name is sent so a receiver can rebuild the status with valueOf, as
            // ACTION_SET_ITEM does in onStartCommand.
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, fromUri);
            localBroadcastManager.sendBroadcast(intent);

            if (statusListener != null)
                statusListener.onItemStatusChanged(fromUri, status);
        }

    };
    /**
     * Field initializers run in textual order, so deleteListener is already assigned here. The
     * status listener is attached only later, in onCreate.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
    /**
     * The same capacity argument is used for every AudioCacheMap this service constructs.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }
    /**
     * Handles the downloader's replies. A reply is acted on only when it was queued under the
     * current cache file or the current map reports its URI ready; otherwise only the DOWNLOADED
     * case does anything, by forwarding to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // This is the currentFileName that queueDownload attached to the request, so it
            // identifies which cache file the download was started for.
            String fileName = intent.getStringExtra("net.mivorio.dev601399.app719807.extra.AUDIO_CACHE_FILENAME");
            boolean itemIsCurrent = (fileName != null && fileName.equals(currentFileName));

            if ("net.mivorio.dev601399.app719807.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    // Example: a download queued under file "a" while the current file is still
                    // "a" is accepted even if the map no longer reports the URI ready.
                    if (itemIsCurrent || cacheMap.isReady(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setStatus(fromUri, CacheItem.ItemStatus.DOWNLOADING);
                        // Adding to a set, so a URI queueDownload already added is not counted
                        // twice.
                        addPendingDownload(fromUri);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_DOWNLOADING);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
                        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            if ("net.mivorio.dev601399.app719807.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (itemIsCurrent || cacheMap.isReady(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // The status change below fires itemStatusListener and stamps
                        // lastChangeTime. That stamp is what makes the saveIfChanged call further
                        // down actually write the map.
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.ItemStatus.DOWNLOADED);
                        // The autoplay PendingIntent is sent only when the flag is set. A
                        // cancelled PendingIntent is skipped silently, and the rest of the
                        // completion handling still runs.
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignore
                                }
                            }
                        }
                        // This is read before the URI is removed from the set, because afterwards
                        // isPendingDownload would always report false.
                        boolean wasPendingDownload = isPendingDownload(fromUri);
                        // A reply for the current file always gives back one count, even when its
                        // URI is not in pendingDownloads.
                        boolean reducePendingCount = (itemIsCurrent || wasPendingDownload);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Example: two queued downloads raise the count to 2. The first completion
                        // leaves 1 and stays in the foreground; the second reaches 0, saves and
                        // removes the notification. Clamping keeps extra replies from pushing it
                        // below 0.
                        if (reducePendingCount) {
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                // The changed map is saved before the foreground state ends, so
                                // the save is requested while downloads still keep the service in
                                // the foreground.
                                saveIfChanged();
                                // STOP_FOREGROUND_REMOVE exists from API 24; older releases use
                                // the boolean form, where true also removes the notification.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    stopForeground(STOP_FOREGROUND_REMOVE);
                                } else {
                                    //noinspection deprecation,RedundantSuppression
                                    stopForeground(true);
                                }
                            }
                        }
                    }
                    // The download was queued under a different cache file than the current one,
                    // and the current map doesn't hold the URI ready. AudioCacheUpdater records it
                    // in that file's map instead, and its SAVED, CANCELLED or ERROR reply is
                    // handled by AudioCacheUpdaterReceiver.
                    else if (!itemIsCurrent) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // All three values are required. If any is null or empty, the reply is
                        // dropped and pendingDownloads keeps the URI.
                        if (fileName != null && !fileName.isEmpty() &&
                            fromUri != null && !fromUri.isEmpty() &&
                            toPath != null && !toPath.isEmpty()) {
                            Intent updateService = new Intent("net.mivorio.dev601399.app719807.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // Copies every downloader extra, including the autoplay flag and
                            // PendingIntent, onto the update request before the three keys below
                            // are set explicitly.
                            updateService.putExtras(intent.getExtras());
                            updateService.putExtra("net.mivorio.dev601399.app719807.extra.AUDIO_CACHE_FILENAME", fileName);
                            updateService.putExtra("net.mivorio.dev601399.app719807.extra.KEY", fromUri);
                            updateService.putExtra("net.mivorio.dev601399.app719807.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateService);
                        }
                    }
                }
            }
            else if ("net.mivorio.dev601399.app719807.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (itemIsCurrent || cacheMap.isReady(fromUri)) {
                        // Both values default to 0 when the extra is missing.
                        long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                        long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        String shortName = "";
                        if (toPath != null) {
                            // The short name is everything after the last '/' or, failing that,
                            // the last backslash. Example: "/cache/a1.mp3" gives "a1.mp3",
                            // "x\\b.mp3" gives "b.mp3", and "c.mp3" stays "c.mp3".
                            int pos = toPath.lastIndexOf('/');
                            if (pos < 0)
                                pos = toPath.lastIndexOf('\\');
                            if (pos >= 0)
                                shortName = toPath.substring(pos + 1);
                            else
                                shortName = toPath;
                        }
                        // The long byte counts are narrowed to int because setProgress takes int
                        // arguments; the builder is the same shared instance that queueDownload
                        // uses.
                        Notification notification = getDownloadNotificationBuilder()
                            .setContentText(shortName)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                        // This uses the same id that startForeground used, so the progress
                        // replaces the foreground notification in place instead of adding a second
                        // one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("net.mivorio.dev601399.app719807.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (itemIsCurrent || cacheMap.isReady(fromUri)) {
                        // The map gets the CANCELLED status. Count handling then matches the
                        // DOWNLOADED case: one count is given back only for current-file or
                        // pending URIs.
                        cacheMap.setStatus(fromUri, CacheItem.ItemStatus.CANCELLED);
                        boolean wasPending = (itemIsCurrent || isPendingDownload(fromUri));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        if (wasPending) {
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    stopForeground(STOP_FOREGROUND_REMOVE);
                                } else {
                                    //noinspection deprecation,RedundantSuppression
                                    stopForeground(true);
                                }
                            }
                        }
                    }
                }
            }
            else if ("net.mivorio.dev601399.app719807.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (itemIsCurrent || cacheMap.isReady(fromUri)) {
                        // The map gets the ERROR status before the error is broadcast and the
                        // count is given back.
                        cacheMap.setStatus(fromUri, CacheItem.ItemStatus.ERROR);
                        // A message from the downloader is sent with the URI, as every other
                        // error: the message in EXTRA_ERROR_MESSAGE and the URI in EXTRA_FILE.
                        String errorText = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (errorText != null && errorText.length() > 0) {
                            broadcastErrorMessage(fromUri, errorText);
                        }
                        else {
                            // Without a message from the downloader, the generic error is sent,
                            // carrying an empty EXTRA_FILE instead of the URI.
                            broadcastError();
                        }
                        boolean wasPending = (itemIsCurrent || isPendingDownload(fromUri));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        if (wasPending) {
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    stopForeground(STOP_FOREGROUND_REMOVE);
                                } else {
                                    //noinspection deprecation,RedundantSuppression
                                    stopForeground(true);
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Acts only on replies whose file name equals pendingSaveName; other saves are ignored. Each
     * accepted outcome clears pendingSaveName and then starts a load that was deferred behind that
     * save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev601399.app719807.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(pendingSaveName)) {
                    // The save time is taken when the reply arrives, so changes stamped before
                    // this moment count as saved.
                    lastSaveTime = System.currentTimeMillis();
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    // This must be cleared before startLoad runs. Otherwise startLoad would see
                    // the same name still being saved and queue the load again instead of starting
                    // it.
                    pendingSaveName = "";

                    // Example: while "a" is being saved, a load of "a" is deferred into
                    // queuedLoadName; this SAVED reply for "a" clears pendingSaveName and then
                    // starts the loader for "a".
                    if (queuedLoadName != null && queuedLoadName.length() > 0) {
                        startLoad(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            }
            else if ("net.mivorio.dev601399.app719807.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(pendingSaveName)) {
                    broadcastCancelled(fileName);
                    pendingSaveName = "";

                    if (queuedLoadName != null && queuedLoadName.length() > 0) {
                        startLoad(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            }
            else if ("net.mivorio.dev601399.app719807.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(pendingSaveName)) {
                    broadcastError();
                    pendingSaveName = "";

                    if (queuedLoadName != null && queuedLoadName.length() > 0) {
                        startLoad(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            }
        }
    }
    /**
     * Handles loader replies for two kinds of request: plain loads, and merge-and-delete loads
     * flagged with EXTRA_MERGE_AND_DELETE.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev601399.app719807.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.length() > 0) {
                    // loaded stays true for plain loads. For merge-and-delete it becomes true only
                    // once the merge below succeeds.
                    boolean isDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    boolean loaded = true;

                    if (isDelete) {
                        loaded = false;

                        // When the loaded file is already the current one, nothing is merged,
                        // loaded stays false and no broadcast goes out.
                        if (!fileName.equals(currentFileName)) {
                            // The loaded map is looked up in the static registry by file name. If
                            // it is not there, nothing is merged or deleted.
                            AudioCacheMap deleteMap = getCacheMap(fileName);
                            if (deleteMap != null) {
                                deleteMap.deleteListener = deleteListener;
                                deleteMap.statusListener = itemStatusListener;

                                // merge the current cache map into this newly loaded
                                // segment cache map, then make the new cache map current
                                if (deleteMap != cacheMap) {
                                    if (cacheMap != null)
                                        deleteMap.merge(cacheMap);
                                }
                                cacheMap = deleteMap;
                                registerCacheMap(currentFileName, cacheMap);

                                // delete the segment file and clear from cache maps
                                File deleteFile = getFileStreamPath(fileName);
                                String deletePath = deleteFile.getAbsolutePath();
                                if (deleteFile.exists()) {
                                    // The result of deleting the segment file is ignored; the
                                    // not-found mark and the registry removal below happen either
                                    // way.
                                    FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public final void onDeleteFinished(boolean deleted) {
                                        }
                                    });
                                    fileDeleteTask.execute(deletePath);
                                }

                                // Records the segment under the key "notfound_" plus the file
                                // name, which isMarkedNotFound reads.
                                markNotFound(AudioCacheService.this, fileName);

                                // This drops only the segment's registry entry; the same map
                                // object stays registered under currentFileName.
                                cacheMaps.remove(fileName);

                                loaded = true;
                            }
                        }
                    }

                    if (loaded) {
                        if (isDelete) {
                            // The merge stamps a change so the next saveIfChanged writes the
                            // merged map to the current file.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                        else if (fileName.equals(currentFileName)) {
                            // The registered map is made current with isLoad true. If switchToFile
                            // had already made that same map current, no merge happens; otherwise
                            // the in-memory current map is merged into it.
                            switchToFile(fileName, true);

                            if (fileName.equals(queuedLoadName))
                                queuedLoadName = "";

                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        }
                        else if (fileName.equals(loadingFileName)) {
                            // The ignored reply still ends that load, so a later load of the file
                            // is not skipped as already running.
                            loadingFileName = "";
                        }
                    }
                }
            }
            else if ("net.mivorio.dev601399.app719807.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Only a cancel for the load in flight is reported, and it clears loadingFileName.
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
            else if ("net.mivorio.dev601399.app719807.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // For a merge-and-delete request, a missing file is simply marked not found with
                // no broadcast; for a plain load, an error is broadcast only when it is the load
                // in flight.
                boolean isDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (isDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                }
                else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
            else if ("net.mivorio.dev601399.app719807.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // An error during a merge-and-delete load is dropped without a broadcast, and
                // loadingFileName is left unchanged.
                boolean isDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (!isDelete) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }
    /**
     * Handles AudioCacheUpdater replies for downloads recorded in another cache file's map. The
     * pending set and count are touched only for URIs still in pendingDownloads, while SAVED
     * always rebroadcasts DOWNLOADED.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev601399.app719807.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("net.mivorio.dev601399.app719807.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("net.mivorio.dev601399.app719807.extra.PATH");
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore
                            }
                        }
                    }
                    // The forwarding path in FileDownloaderReceiver leaves the URI in
                    // pendingDownloads, so this reply is where it is removed and its count given
                    // back.
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                stopForeground(STOP_FOREGROUND_REMOVE);
                            } else {
                                //noinspection deprecation,RedundantSuppression
                                stopForeground(true);
                            }
                        }
                    }
                    else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            }
            else if ("net.mivorio.dev601399.app719807.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("net.mivorio.dev601399.app719807.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                stopForeground(STOP_FOREGROUND_REMOVE);
                            } else {
                                //noinspection deprecation,RedundantSuppression
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("net.mivorio.dev601399.app719807.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("net.mivorio.dev601399.app719807.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                stopForeground(STOP_FOREGROUND_REMOVE);
                            } else {
                                //noinspection deprecation,RedundantSuppression
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Assigned in onCreate; every broadcast method and listener that sends goes through it.
     */
    LocalBroadcastManager localBroadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist from API 26. The "audio_cache" id must match the id used by
        // getDownloadNotificationBuilder, and low importance means posting makes no sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                "audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // cacheMap is normally set by its field initializer; it is replaced here when it is null
        // or the EMPTY map.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        // The initializer gave the map only the delete listener, so the status listener is
        // attached here.
        cacheMap.statusListener = itemStatusListener;

        if (downloaderReceiver == null) {
            IntentFilter downloaderIntentFilter = new IntentFilter("net.mivorio.dev601399.app719807.FileDownloader.broadcast.DOWNLOADED");
            downloaderIntentFilter.addAction("net.mivorio.dev601399.app719807.FileDownloader.broadcast.DOWNLOADING");
            downloaderIntentFilter.addAction("net.mivorio.dev601399.app719807.FileDownloader.broadcast.PROGRESS");
            downloaderIntentFilter.addAction("net.mivorio.dev601399.app719807.FileDownloader.broadcast.CANCELLED");
            downloaderIntentFilter.addAction("net.mivorio.dev601399.app719807.FileDownloader.broadcast.ERROR");
            downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, downloaderIntentFilter);
        }

        if (saverReceiver == null) {
            IntentFilter saverIntentFilter = new IntentFilter("net.mivorio.dev601399.app719807.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("net.mivorio.dev601399.app719807.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("net.mivorio.dev601399.app719807.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, saverIntentFilter);
            // Starts pendingSaveName empty so startSave's duplicate check and the saver receiver
            // compare against a known value.
            pendingSaveName = "";
        }

        if (loaderReceiver == null) {
            IntentFilter loaderIntentFilter = new IntentFilter("net.mivorio.dev601399.app719807.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction("net.mivorio.dev601399.app719807.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderIntentFilter.addAction("net.mivorio.dev601399.app719807.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("net.mivorio.dev601399.app719807.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter);
            loadingFileName = "";
        }

        if (updaterReceiver == null) {
            IntentFilter updaterIntentFilter = new IntentFilter("net.mivorio.dev601399.app719807.AudioCacheUpdater.broadcast.SAVED");
            updaterIntentFilter.addAction("net.mivorio.dev601399.app719807.AudioCacheUpdater.broadcast.CANCELLED");
            updaterIntentFilter.addAction("net.mivorio.dev601399.app719807.AudioCacheUpdater.broadcast.ERROR");
            updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // ACTION_START only brings the service up, so onCreate has run and the receivers are
        // registered.
        if (action.equals(ACTION_START)) {
            // nothing to do
        }
        else if (action.equals(ACTION_SAVE_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // Example: EXTRA_FILENAME missing while currentFileName is "a" saves "a". If both are
            // empty, startSave returns without doing anything.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;

            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // With onlyIfChanged set, the save is skipped unless a change was stamped after the
            // last completed save.
            if (!onlyIfChanged || hasPendingChanges())
                saveCache(fileName);
        }
        else if (action.equals(ACTION_LOAD_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // This uses the same fallback to currentFileName as ACTION_SAVE_CACHE.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;
            // A named file other than the current one is made current; switchToFile loads it when
            // it has no map yet.
            if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName))
                switchToFile(fileName, false);
            else
                startLoad(fileName);
        }
        else if (action.equals(ACTION_SET_ITEM)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            String status = intent.getStringExtra(EXTRA_STATUS);
            // Enum valueOf throws IllegalArgumentException for a name that is not an ItemStatus
            // constant.
            if (fromUri != null && fromUri.length() > 0 && status != null)
                setItemStatus(fromUri, CacheItem.ItemStatus.valueOf(status));
        }
        else if (action.equals(ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            // Example: with no EXTRA_FROM_URI, queueDownload enters the foreground, gives the
            // count back at once and returns false.
            queueDownload(fromUri, overwrite, autoplay, pendingIntent);
        }
        else if (action.equals(ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCachedFile(fromUri);
        }
        // START_NOT_STICKY means that if the system kills the process, the service is not
        // recreated unless new start intents are waiting.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    private void startForegroundNotification(Notification notification) {
        // This counter is raised once for each queueDownload call that gets past the
        // already-pending check. It is lowered by the completion, cancel and error handlers, or
        // by stopForegroundNotification when no download starts; at zero the foreground stops.
        activeDownloadCount++;
        // Each call uses the same id, so the notification is replaced rather than a second one
        // being posted.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Gives back one count for a queueDownload that started no download. Unlike the receiver
     * paths, it does not save.
     */
    private void stopForegroundNotification() {
        activeDownloadCount--;
        if (activeDownloadCount <= 0) {
            activeDownloadCount = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                stopForeground(STOP_FOREGROUND_REMOVE);
            } else {
                //noinspection deprecation,RedundantSuppression
                stopForeground(true);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true; // return true so that onRebind is called for later clients
    }

    @Override
    public void onDestroy() {
        // unregister receivers if present
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // save the cache before destroying if something has changed
        saveIfChanged();

        // The map can stay in the static registry after this service is gone, so its listeners are
        // detached to stop it calling into this destroyed instance.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this service.
        return new ServiceBinder<>(this);
    }

    // --------------------------------------------------------------------
    // Saving and loading of cache sets to and from disk
    // --------------------------------------------------------------------

    private void saveIfChanged() {
        // Saves the current map to currentFileName only when a change was stamped after the last
        // completed save.
        if (!hasPendingChanges())
            return;
        startSave(currentFileName, cacheMap);
    }

    /**
     * Saves without checking for changes, for example for an explicit ACTION_SAVE_CACHE without
     * onlyIfChanged.
     */
    final void saveCache(String fileName) {
        startSave(fileName, cacheMap);
    }

    private void startSave(String fileName, AudioCacheMap cacheMap) {
        // A null or empty name, a null map, or a save of that name already in flight all return
        // without doing anything.
        if (fileName == null || fileName.length() == 0 || cacheMap == null || fileName.equals(pendingSaveName))
            return;
        Intent saverIntent = new Intent(this, AudioCacheSaver.class);
        // The map is registered under the file name before the saver is started, so it can be
        // found through getCacheMap by that name.
        AudioCacheService.registerCacheMap(fileName, cacheMap);
        saverIntent.putExtra(EXTRA_FILENAME, fileName);
        // pendingSaveName is set before the saver starts; the saver receiver compares replies
        // against it.
        pendingSaveName = fileName;
        ContextCompat.startForegroundService(this, saverIntent);
    }

    final void startLoad(String fileName) {
        // A null or empty name, or one already loading, is ignored.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            // A load of the file being saved waits until the saver replies; its receiver starts it.
            if (fileName.equals(pendingSaveName)) {
                queuedLoadName = fileName;
                return;
            }
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra(EXTRA_FILENAME, fileName);
            loadingFileName = fileName;
            // The loader is started with startService, while the saver and updater use
            // startForegroundService.
            startService(loaderIntent);

            // clear the queued load if it is the
            // same thing as the load we just started
            if (fileName.equals(queuedLoadName))
                queuedLoadName = "";
        }
    }

    /**
     * The registry is static, so it is shared by every instance of this service in the process.
     * Null maps are removed rather than stored, since ConcurrentHashMap rejects null values.
     */
    public static void registerCacheMap(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMap != null)
                cacheMaps.put(fileName, cacheMap);
            else
                cacheMaps.remove(fileName);
        }
    }

    public static AudioCacheMap getCacheMap(String fileName) {
        // This returns null for a null or empty name, or when no map has been registered yet.
        return (fileName != null && fileName.length() > 0 && cacheMaps != null) ? cacheMaps.get(fileName) : null;
    }

    /**
     * Created lazily on first registration. It lives as long as the process, outlasting onDestroy.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * If no map is registered for fileName, a new empty map becomes current, is registered and
     * starts loading. If one is registered, it gets this service's listeners, optionally absorbs
     * the current map when isLoad is true, and becomes current. onStartCommand passes false, so
     * switching to a known file merges nothing.
     */
    final void switchToFile(String fileName, boolean isLoad) {
        // get existing cache map, if present, and make current, otherwise create a new one,
        // initialize, and set it as current
        AudioCacheMap mapToMakeCurrent = getCacheMap(fileName);
        if (mapToMakeCurrent == null) {
            // not loaded yet, so register a new cache map and start loading the file
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            cacheMap.statusListener = itemStatusListener;
            registerCacheMap(fileName, cacheMap);
            startLoad(fileName);
        }
        else {
            mapToMakeCurrent.deleteListener = deleteListener;
            mapToMakeCurrent.statusListener = itemStatusListener;
            // add the current cache map to the one being made current
            if (isLoad && cacheMap != null && mapToMakeCurrent != cacheMap)
                mapToMakeCurrent.merge(cacheMap);
            cacheMap = mapToMakeCurrent;
        }
        // currentFileName changes only after the map does; the startLoad call above uses fileName,
        // not currentFileName.
        currentFileName = fileName;
    }

    // --------------------------------------------------------------------
    // Update state when a change to the items happens
    // --------------------------------------------------------------------

    private boolean hasPendingChanges() {
        // Uses a strict comparison, so a change stamped in the same millisecond as the save time
        // counts as already saved.
        return (lastChangeTime > lastSaveTime);
    }

    // --------------------------------------------------------------------
    // Pending download management
    // --------------------------------------------------------------------

    private void addPendingDownload(String fromUri) {
        // The set is created lazily, matching the rule that null means no pending downloads.
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
    }
    final boolean isPendingDownload(String fromUri) {
        // Safe to call with a null URI or a null set; both give false.
        return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
    }

    // --------------------------------------------------------------------
    // Public API
    // --------------------------------------------------------------------

    public final void setItemStatusListener(CacheApi.ItemStatusListener listener) {
        // Replaces any previous listener; passing null stops outside notifications.
        statusListener = listener;
    }

    public final boolean enqueueDownload(String fromUri) {
        // Same as queueDownload with no force, no autoplay and no PendingIntent.
        return queueDownload(fromUri, false, false, null);
    }

    private NotificationCompat.Builder getDownloadNotificationBuilder() {
        // Built once and reused. setContentText and setProgress change this one builder, so each
        // notification shares its last settings.
        if (downloadNotificationBuilder == null) {
            downloadNotificationBuilder =
                new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return downloadNotificationBuilder;
    }

    /**
     * Returns true when the URI is already pending, already cached with its file present, or
     * handed to the downloader. Returns false for a missing map or URI, or when there is no
     * connectivity. force only skips the cached-file check; the request always carries
     * EXTRA_OVERWRITE false.
     */
    public final boolean queueDownload(String fromUri, boolean force, boolean autoplay, PendingIntent pendingIntent) {
        // An already pending URI returns before entering the foreground, so the count is not
        // raised twice for it.
        if (isPendingDownload(fromUri))
            return true;

        Notification temporaryNotification =
            getDownloadNotificationBuilder()
                .setContentText("")
                .build();
        // The service enters the foreground before any of the checks below can return. Each
        // return that starts no download gives its count back through stopForegroundNotification.
        startForegroundNotification(temporaryNotification);

        if (cacheMap == null || fromUri == null || fromUri.length() == 0) {
            stopForegroundNotification();
            return false;
        }

        // Example: a mapped URI whose file still exists is reported ALREADY_IN_CACHE. A mapped URI
        // whose file is gone falls through and is downloaded again under a newly generated file
        // name.
        if (!force && cacheMap.contains(fromUri)) {
            String toPath = cacheMap.getPath(fromUri);
            File toFile = new File(toPath);
            if (toFile.exists()) {
                // if the path is already mapped and the file already exists,
                // simply broadcast a message indicating that the item is already
                // in the cache; we make no other change
                cacheMap.setStatus(fromUri, CacheItem.ItemStatus.READY);
                broadcastAlreadyInCache(fromUri, toPath);
                stopForegroundNotification();
                return true;
            }
        }

        // An offline check comes after the cache check, so cached items are still reported when
        // there is no connection.
        if (!ConnectivityChecker.isConnected()) {
            stopForegroundNotification();
            return false;
        }

        // mark as queued while we get ready to initiate the download
        cacheMap.setStatus(fromUri, CacheItem.ItemStatus.QUEUED);
        // create any intermediary directories left off the path
        File cacheFile = new File(cacheMap.getDirectory());
        // The mkdirs result is not checked; it returns false when the directory already exists as
        // well as on failure.
        cacheFile.mkdirs();
        // generate a file name for the item
        String fileName = cacheMap.generateFileName(fromUri);
        // make the association of source to destination in the cache map
        cacheMap.setFileName(fromUri, fileName);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, cacheMap.getPath(fromUri));
        intent.putExtra("net.mivorio.dev601399.app719807.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra(EXTRA_AUTOPLAY, autoplay);

        // Receivers compare this name with currentFileName to tell whether a reply belongs to the
        // map that was current when the download started.
        intent.putExtra("net.mivorio.dev601399.app719807.extra.AUDIO_CACHE_FILENAME", currentFileName);
        intent.putExtra("net.mivorio.dev601399.app719807.extra.TIMESTAMP", System.currentTimeMillis());

        if (pendingIntent != null)
            intent.putExtra(EXTRA_AUTOPLAY_INTENT, pendingIntent);
        intent.putExtra(EXTRA_OVERWRITE, false);

        ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html");

        intent.putStringArrayListExtra("net.mivorio.dev601399.app719807.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

        startService(intent);
        // The URI is recorded as pending only once the request has been handed to startService.
        addPendingDownload(fromUri);

        return true;
    }

    public final boolean deleteCachedFile(String fromUri) {
        // Returns false for a missing map or URI, when offline, or when the URI is not in the map.
        // A mapped URI returns true even when its path is empty and nothing is done.
        if (cacheMap == null || fromUri == null || fromUri.length() == 0)
            return false;

        if (!ConnectivityChecker.isConnected())
            return false;

        if (cacheMap.contains(fromUri)) {
            String toPath = cacheMap.getPath(fromUri);
            if (toPath != null && toPath.length() > 0) {
                File toFile = new File(toPath);
                if (toFile.exists()) {
                    // The callback runs when the delete finishes, maybe after the current map has
                    // changed or the service is destroyed, so it updates the map the delete began
                    // in.
                    final AudioCacheMap deleteMap = cacheMap;
                    FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public final void onDeleteFinished(boolean deleted) {
                            if (deleted) {
                                // The downloaded flag is cleared before the READY status is set,
                                // so the status listener fires with the flag already cleared.
                                deleteMap.setDownloaded(fromUri, false);
                                deleteMap.setStatus(fromUri, CacheItem.ItemStatus.READY);
                                broadcastDeleted(fromUri, toPath);
                            }
                            else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
                            }
                        }
                    });
                    fileDeleteTask.execute(toPath);
                }
                else {
                    // With no file on disk, the flags are reset right away and no DELETED
                    // broadcast is sent.
                    cacheMap.setDownloaded(fromUri, false);
                    cacheMap.setStatus(fromUri, CacheItem.ItemStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    // -------------------------------------------------------------------------
    // Broadcasting and Notifications
    // -------------------------------------------------------------------------

    final void broadcastDownloaded(String fromUri, String toPath) {
        // Uses the same extras as the downloader request, so listeners read the URI and path with
        // the same keys.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The generic error carries no message and no URI; per-URI errors go through
        // broadcastErrorMessage.
        intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fromUri, String msg) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, msg);
        intent.putExtra(EXTRA_FILE, fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    // -------------------------------------------------------------------------
    // Accessors
    // -------------------------------------------------------------------------

    public final String getCacheDirectory() {
        // After onDestroy sets cacheMap to null, the accessors return empty or false defaults
        // instead of touching a map.
        return (cacheMap != null) ? cacheMap.getDirectory() : "";
    }

    public final CacheItem getCacheItem(String fromUri) {
        // With no map, a placeholder item from CacheItem.empty() is returned instead of null.
        return (cacheMap != null) ? cacheMap.getItem(fromUri) : CacheItem.empty();
    }

    public final boolean isItemReady(String fromUri) {
        return (cacheMap != null && cacheMap.isReady(fromUri));
    }

    public final boolean containsItem(String fromUri) {
        return (cacheMap != null && cacheMap.contains(fromUri));
    }

    public final void setItemFlag(String fromUri, boolean downloaded) {
        if (cacheMap != null)
            cacheMap.setDownloaded(fromUri, downloaded);
    }

    public final void setItemProgress(String fromUri, int progress) {
        if (cacheMap != null)
            cacheMap.setProgress(fromUri, progress);
    }

    public final void setItemStatus(String fromUri, CacheItem.ItemStatus status) {
        if (cacheMap != null)
            cacheMap.setStatus(fromUri, status);
    }

    public final void setItemProgressStatus(String fromUri, int progress, CacheItem.ItemStatus status) {
        if (cacheMap != null)
            cacheMap.setProgressStatus(fromUri, progress, status);
    }

    public final String getItemPath(String fromUri) {
        return ((cacheMap != null) ? cacheMap.getPath(fromUri) : "");
    }

    public final String getItemFileName(String fromUri) {
        return ((cacheMap != null) ? cacheMap.getFileName(fromUri) : "");
    }

    // --------------------------------------------------------------------
    // Marking and checking for a file that has been marked not-found
    // --------------------------------------------------------------------

    private static void markNotFound(Context context, String fileName) {
        // Null or empty names are ignored; otherwise the key is "notfound_" plus the name. apply
        // writes the change to disk asynchronously.
        if (fileName == null || fileName.length() <= 0)
            return;
        SharedPreferences prefs = context.getSharedPreferences(TAG, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + fileName, true);
                editor.apply();
            }
        }
    }

    static boolean isMarkedNotFound(Context context, String fileName) {
        // Reads the same "notfound_" key that markNotFound writes, and defaults to false when it
        // is absent.
        if (fileName.length() <= 0)
            return false;
        boolean marked = false;
        SharedPreferences prefs = context.getSharedPreferences(TAG, MODE_PRIVATE);
        if (prefs != null)
            marked = prefs.getBoolean("notfound_" + fileName, false);
        return marked;
    }
}
