/*
 * Drives AudioCacheService step by step. start() builds the service and registers local receivers
 * that print its broadcasts and watch the downloader's replies. command() turns each command into
 * a start intent or a direct call. settle() then pumps the main looper, pending started services
 * and worker loopers until ten passes in a row find nothing to do. Every output line goes through
 * print(), which both prints it and records it in log, so tests can assert on the same text.
 */
package net.mivorio.dev601399.app719807;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * The host example: it plays Android's part for AudioCacheService under Robolectric. It creates
 * the service, sends it the commands of the system property "commands" (separated by ';'), starts
 * each service that gets started, runs the main looper and their worker threads until nothing
 * more happens, and prints the services started, the service's local broadcasts and its
 * notification. Run it with: mvn -q test -Dtest=AudioCacheHost -Dcommands='START; ...'
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheHost {
    private static final String PACKAGE = "net.mivorio.dev601399.app719807.";
    /**
     * Action of the PendingIntent handed to the service for autoplay; only the receiver registered
     * in start() reacts to it.
     */
    private static final String AUTOPLAY = PACKAGE + "host.AUTOPLAY";

    final List<String> log = new ArrayList<>();
    final Application context = RuntimeEnvironment.getApplication();
    ServiceController<AudioCacheService> controller;
    AudioCacheService service;
    /**
     * One controller per service class, so an IntentService keeps handling later intents on the
     * instance created first.
     */
    private final Map<String, ServiceController<? extends Service>> started = new HashMap<>();
    /**
     * Shared by every startCommand call, the service's own included, so each start id is unique.
     */
    private int startId;
    /**
     * Last notification description printed, so reportNotification prints only changes.
     */
    private String notification = "";

    @Test
    public void run() {
        // The service exists before the first command, even when the commands property is empty.
        start();
        for (String command : System.getProperty("commands", "").split(";"))
            if (!command.trim().isEmpty())
                command(command.trim());
    }

    void start() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        IntentFilter filter = new IntentFilter();
        // The service's own broadcasts use the AudioCache prefix, unlike the worker services'
        // replies.
        for (String name : new String[] {"DOWNLOADED", "DOWNLOADING", "ALREADY_IN_CACHE", "SAVED", "LOADED",
                "CANCELLED", "STATUS_CHANGE", "DELETED", "ERROR"})
            filter.addAction(PACKAGE + "AudioCache.broadcast." + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                print("broadcast " + intent.getAction().replace(PACKAGE + "AudioCache.broadcast.", "") + extras(intent));
            }
        }, filter);
        // Registered after the service's own receiver, so it sees each reply once the service has handled it.
        IntentFilter replies = new IntentFilter();
        for (String name : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"})
            replies.addAction(PACKAGE + "FileDownloader.broadcast." + name);
        replies.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reportNotification();
            }
        }, replies);
        // Registered on the real context rather than LocalBroadcastManager, because the
        // PendingIntent sends an ordinary broadcast.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                print("autoplay");
            }
        }, new IntentFilter(AUTOPLAY), Context.RECEIVER_EXPORTED);
    }

    void command(String command) {
        print("> " + command);
        // A trailing & leaves the command's work queued, so the next command runs before that work
        // settles.
        boolean wait = !command.endsWith("&");
        String[] words = command.replaceAll("&$", "").trim().split("\\s+");
        String argument = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            // MERGE starts the loader directly with the merge-and-delete flag set, leaving the
            // service to react to the loader's reply.
            case "MERGE":
                context.startService(new Intent(context, AudioCacheLoader.class)
                    .putExtra(AudioCacheService.EXTRA_FILENAME, argument)
                    .putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, true));
                break;
            case "OFFLINE":
            case "ONLINE":
                // An ordinary broadcast, with EXTRA_NO_CONNECTIVITY true only for OFFLINE.
                context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                    .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, words[0].equals("OFFLINE")));
                break;
            case "ITEM":
                // Goes through onBind as a bound client would, without a real connection.
                CacheApi api = (CacheApi) ((ServiceBinder<?>) service.onBind(new Intent())).getService();
                CacheItem item = api.getCacheItem(argument);
                print("item " + argument + " contains=" + api.containsItem(argument) + " ready=" + api.isItemReady(argument)
                    + " path=" + api.getItemPath(argument) + " status=" + item.getStatus()
                    + " downloaded=" + item.isDownloaded() + " progress=" + item.getProgress());
                break;
            case "STOP":
                controller.destroy();
                // Cleared so reportNotification stops reading a destroyed service.
                service = null;
                break;
            default:
                // Each word after the first is KEY=value under the extra prefix. "true" and
                // "false" become booleans, anything else a string, and a bare KEY an empty string.
                // "SET_ITEM FROM_URI=b STATUS=ERROR" sends action ...AudioCache.action.SET_ITEM
                // with string extras FROM_URI "b" and STATUS "ERROR".
                Intent intent = new Intent(PACKAGE + "AudioCache.action." + words[0]);
                for (int i = 1; i < words.length; i++) {
                    String[] pair = words[i].split("=", 2);
                    String key = PACKAGE + "extra." + pair[0];
                    String value = pair.length > 1 ? pair[1] : "";
                    if (value.equals("true") || value.equals("false"))
                        intent.putExtra(key, Boolean.parseBoolean(value));
                    else
                        intent.putExtra(key, value);
                }
                // An AUTOPLAY=true command also gets an immutable PendingIntent that makes the
                // host print autoplay when it is sent.
                if (intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false))
                    intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, PendingIntent.getBroadcast(context, 0,
                        new Intent(AUTOPLAY).setPackage(context.getPackageName()), PendingIntent.FLAG_IMMUTABLE));
                controller.withIntent(intent).startCommand(0, ++startId);
        }
        if (wait)
            settle();
    }

    /** Does what Android would: runs what was started and posted until nothing more happens. */
    void settle() {
        // Stops after ten consecutive quiet passes or sixty seconds, whichever comes first.
        long deadline = System.currentTimeMillis() + 60_000;
        for (int quiet = 0; quiet < 10 && System.currentTimeMillis() < deadline; ) {
            ShadowLooper main = shadowOf(Looper.getMainLooper());
            // Checked before idle() so that queued main-thread work counts as activity.
            boolean busy = !main.isIdle();
            main.idle();
            // Every service started since the last pass is created or reused and given its intent;
            // starting one makes the pass busy.
            for (Intent intent; (intent = shadowOf(context).getNextStartedService()) != null; busy = true)
                startService(intent);
            // Idling each live background looper runs what it has queued, such as IntentService
            // requests; replies they post to the main looper are handled in the next pass.
            for (Looper looper : ShadowLooper.getAllLoopers())
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive())
                    shadowOf(looper).idle();
            reportNotification();
            if (busy) {
                quiet = 0;
            } else {
                // Quiet passes sleep briefly so work on real threads, such as the local HTTP
                // server, can post its results before the count reaches ten.
                quiet++;
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    private void startService(Intent intent) {
        // Logged as the class and action with the package prefix removed, e.g. service
        // AudioCacheUpdater AudioCacheUpdater.action.SET_DOWNLOADED.
        String name = intent.getComponent().getClassName();
        print("service " + name.replace(PACKAGE, "") + (intent.getAction() != null ? " " + intent.getAction().replace(PACKAGE, "") : ""));
        ServiceController<? extends Service> serviceController = started.get(name);
        try {
            if (serviceController == null) {
                // Built with the first intent it receives and created once; later intents only
                // reach onStartCommand.
                serviceController = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                started.put(name, serviceController);
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        serviceController.withIntent(intent).startCommand(0, ++startId);
    }

    private void reportNotification() {
        if (service == null)
            return;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only the notification with id R.id.audio_download_notification is watched.
        Notification shown = shadowOf(manager).getNotification(R.id.audio_download_notification);
        ShadowService shadow = shadowOf(service);
        String now = "none";
        // Foreground is true only while the service's last foreground notification is set and
        // foreground has not been stopped.
        if (shown != null)
            now = "text=\"" + shown.extras.getCharSequence(Notification.EXTRA_TEXT, "") + "\" progress="
                + shown.extras.getInt(Notification.EXTRA_PROGRESS) + "/" + shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX)
                + " foreground=" + (shadow.getLastForegroundNotification() != null && !shadow.isForegroundStopped());
        if (!now.equals(notification))
            print("notification " + now);
        notification = now;
    }

    private static String extras(Intent intent) {
        StringBuilder text = new StringBuilder();
        Bundle extras = intent.getExtras();
        // Keys are sorted and stripped of the extra prefix so output lines are stable, e.g. "
        // FROM_URI=... TO_PATH=...".
        if (extras != null)
            for (String key : new TreeSet<>(extras.keySet()))
                text.append(' ').append(key.replace(PACKAGE + "extra.", "")).append('=').append(extras.get(key));
        return text.toString();
    }

    void print(String line) {
        log.add(line);
        System.out.println(line);
    }
}
