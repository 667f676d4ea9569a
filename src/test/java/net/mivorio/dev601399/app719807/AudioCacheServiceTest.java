/*
 * Runs AudioCacheService inside AudioCacheHost against a local HTTP server and temporary audio
 * files. It then checks the log lines, cache items, files and notification each command leaves.
 * Every test starts the host in setUp and destroys a still-running service in tearDown. Static
 * state such as registered maps and the connectivity flag carries over between tests, which is why
 * some tests reset it.
 */
package net.mivorio.dev601399.app719807;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Each job of AudioCacheService through the host's dispatch, then the rules the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Long enough for the downloader to report progress before the end of the body.
     */
    private static final byte[] AUDIO = new byte[100_000];

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final AudioCacheHost host = new AudioCacheHost();
    private HttpServer server;
    private String url;
    private String accept;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system choose a free port, which is read back for url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Paths ending in .html get a small page served as text/html with a charset, and all
            // others get the audio bytes as audio/mpeg. The Accept header of the last request is
            // kept for checks.
            boolean page = exchange.getRequestURI().getPath().endsWith(".html");
            byte[] body = page ? "<html>login</html>".getBytes() : AUDIO;
            accept = exchange.getRequestHeaders().getFirst("Accept");
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        host.start();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives a test: a service left running would answer the next test's replies.
        if (host.service != null)
            host.controller.destroy();
        server.stop(0);
    }

    private String audioFile(String name) throws IOException {
        File file = folder.newFile(name);
        Files.write(file.toPath(), AUDIO);
        // Returned as a file: URI, so the downloader reads it through a URLConnection without the
        // server.
        return file.toURI().toString();
    }

    private boolean logged(String line) {
        return host.log.contains(line);
    }

    private boolean notificationShown() {
        NotificationManager manager = (NotificationManager) host.context.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(R.id.audio_download_notification) != null;
    }

    @Test
    public void boundClientSetsItemStatusAndHearsOfIt() {
        CacheApi api = (CacheApi) ((ServiceBinder<?>) host.service.onBind(new Intent())).getService();
        List<String> told = new ArrayList<>();
        // Changes made through SET_ITEM commands reach the same listener, as the b entry shows.
        api.setItemStatusListener((fromUri, status) -> told.add(fromUri + " " + status));
        api.setItemStatus("a", CacheItem.ItemStatus.QUEUED);
        host.command("SET_ITEM FROM_URI=b STATUS=ERROR");
        // Without FROM_URI this command tells the listener nothing; told holds only a and b.
        host.command("SET_ITEM STATUS=ERROR");

        assertEquals(List.of("a QUEUED", "b ERROR"), told);
        assertTrue(logged("broadcast STATUS_CHANGE FILE=a STATUS=QUEUED"));
        assertTrue(logged("broadcast STATUS_CHANGE FILE=b STATUS=ERROR"));
        assertEquals(CacheItem.ItemStatus.ERROR, api.getCacheItem("b").getStatus());
    }

    @Test
    public void downloadFetchesIntoTheCache() throws IOException {
        String uri = url + "/one.mp3";
        host.command("DOWNLOAD FROM_URI=" + uri + " AUTOPLAY=true");
        String path = host.service.getItemPath(uri);

        assertTrue(logged("broadcast DOWNLOADING FROM_URI=" + uri + " TO_PATH=" + path));
        assertTrue(logged("broadcast DOWNLOADED FROM_URI=" + uri + " TO_PATH=" + path));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertEquals("audio/*", accept);
        assertTrue(host.service.isItemReady(uri));
        // The notification is gone once the download is done.
        assertFalse(notificationShown());
        assertTrue(logged("autoplay"));
    }

    @Test
    public void downloadSkipsCachedItemsRejectsPagesAndWaitsForTheNetwork() {
        String uri = url + "/one.mp3";
        host.command("DOWNLOAD FROM_URI=" + uri);
        host.log.clear();
        host.command("DOWNLOAD FROM_URI=" + uri);
        // A second request for a cached item is answered at once and never starts the downloader.
        assertTrue(logged("broadcast ALREADY_IN_CACHE FROM_URI=" + uri + " TO_PATH=" + host.service.getItemPath(uri)));
        assertFalse(logged("service FileDownloader"));
        assertFalse(notificationShown());

        String page = url + "/login.html";
        host.command("DOWNLOAD FROM_URI=" + page);
        // The page's content type is rejected, so the downloader fails and the item is marked
        // ERROR.
        assertTrue(logged("broadcast ERROR ERROR_MESSAGE=Unacceptable content type text/html; charset=utf-8 FILE=" + page));
        assertEquals(CacheItem.ItemStatus.ERROR, host.service.getCacheItem(page).getStatus());

        host.command("OFFLINE");
        try {
            host.log.clear();
            // While offline, enqueueDownload refuses and nothing is started, even after settling.
            assertFalse(host.service.enqueueDownload(url + "/two.mp3"));
            host.settle();
            assertFalse(logged("service FileDownloader"));
            assertFalse(notificationShown());
        } finally {
            // ConnectivityChecker's flag is static, so it is restored for later tests.
            host.command("ONLINE");
        }
    }

    @Test
    public void deleteRemovesTheCachedFile() throws IOException {
        String uri = audioFile("one.mp3");
        host.command("DOWNLOAD FROM_URI=" + uri);
        String path = host.service.getItemPath(uri);
        assertTrue(new File(path).exists());
        host.command("DELETE FROM_URI=" + uri);
        // Deleting an unknown URI adds no item for it.
        host.command("DELETE FROM_URI=file:/none.mp3");

        assertFalse(new File(path).exists());
        assertTrue(logged("broadcast DELETED FROM_URI=" + uri + " TO_PATH=" + path));
        // After a delete the item remains, set back to READY and not downloaded.
        assertEquals(CacheItem.ItemStatus.READY, host.service.getCacheItem(uri).getStatus());
        assertFalse(host.service.getCacheItem(uri).isDownloaded());
        assertFalse(host.service.containsItem("file:/none.mp3"));

        // A delete still running when the service is destroyed ends in the map it began in.
        String other = audioFile("two.mp3");
        host.command("DOWNLOAD FROM_URI=" + other);
        AudioCacheMap map = host.service.cacheMap;
        // The & leaves the delete pending, so STOP destroys the service first and STOP's own
        // settle lets the delete finish.
        host.command("DELETE FROM_URI=" + other + " &");
        host.command("STOP");
        assertFalse(map.isReady(other));
        assertTrue(logged("broadcast DELETED FROM_URI=" + other + " TO_PATH=" + map.getPath(other)));
    }

    @Test
    public void savedFileLoadsBackAndBecomesCurrent() {
        host.command("SET_ITEM FROM_URI=a STATUS=QUEUED");
        host.command("SAVE_CACHE FILENAME=saved.json");
        File file = host.context.getFileStreamPath("saved.json");
        assertTrue(logged("broadcast SAVED FILENAME=saved.json"));
        assertTrue(file.exists());

        // Drops the in-memory map under saved.json, so the item checked next can only come from
        // the file.
        AudioCacheService.registerCacheMap("saved.json", null);
        host.command("LOAD_CACHE FILENAME=saved.json");
        assertTrue(logged("broadcast LOADED FILENAME=saved.json"));
        assertEquals(CacheItem.ItemStatus.QUEUED, host.service.getCacheItem("a").getStatus());
        assertTrue(file.delete());
        // Without FILENAME the save goes to the current file, which the load just made saved.json.
        host.command("SAVE_CACHE");
        assertTrue(file.exists());

        // A load whose reply comes after a switch to another file doesn't block the next load.
        host.command("LOAD_CACHE FILENAME=other.json");
        AudioCacheService.registerCacheMap("saved.json", null);
        // Left unsettled, so its LOADED reply comes only after the next command has switched to
        // other.json.
        host.command("LOAD_CACHE FILENAME=saved.json &");
        host.command("LOAD_CACHE FILENAME=other.json");
        host.command("LOAD_CACHE FILENAME=saved.json");
        host.log.clear();
        // LOAD_CACHE without FILENAME reloads the current file, which is saved.json after the
        // previous command.
        host.command("LOAD_CACHE");
        assertTrue(logged("broadcast LOADED FILENAME=saved.json"));
    }

    @Test
    public void missingFileFailsToLoadAndUnchangedMapIsNotSaved() {
        host.command("LOAD_CACHE FILENAME=missing.json");
        // The ERROR broadcast for the missing file carries an empty FILE extra.
        assertTrue(logged("broadcast ERROR FILE="));
        host.command("SAVE_CACHE ONLY_IF_CHANGED=true");
        // Nothing changed since the failed load, so no saver starts.
        assertFalse(logged("service AudioCacheSaver"));
    }

    @Test
    public void mergeAndDeleteAbsorbsSegmentIntoCurrentFile() {
        host.command("SET_ITEM FROM_URI=s STATUS=QUEUED");
        host.command("SAVE_CACHE FILENAME=segment.json");
        host.command("LOAD_CACHE FILENAME=current.json");
        host.command("SET_ITEM FROM_URI=c STATUS=ERROR");
        // The segment's items join current.json's map, the segment file is removed and its name is
        // marked not found, while current.json stays the current map.
        host.command("MERGE segment.json");

        assertTrue(logged("broadcast LOADED FILENAME=segment.json"));
        assertTrue(host.service.containsItem("s"));
        assertTrue(host.service.containsItem("c"));
        assertSame(host.service.cacheMap, AudioCacheService.getCacheMap("current.json"));
        assertFalse(host.context.getFileStreamPath("segment.json").exists());
        // A later merge of the same name would therefore be answered FILE_NOT_FOUND by the loader.
        assertTrue(AudioCacheService.isMarkedNotFound(host.context, "segment.json"));
    }

    @Test
    public void downloadForAFileLeftMeanwhileIsRecordedInThatFile() throws IOException {
        String uri = audioFile("late.mp3");
        host.command("LOAD_CACHE FILENAME=first.json");
        // Left running with &, so the download finishes after the switch to second.json.
        host.command("DOWNLOAD FROM_URI=" + uri + " &");
        host.command("LOAD_CACHE FILENAME=second.json");

        // The finished download goes to the updater for first.json rather than into the current
        // map.
        assertTrue(logged("service AudioCacheUpdater AudioCacheUpdater.action.SET_DOWNLOADED"));
        assertTrue(logged("broadcast DOWNLOADED FROM_URI=" + uri + " TO_PATH=" + AudioCacheService.getCacheMap("first.json").getPath(uri)));
        AudioCacheMap saved = new AudioCacheMap(10, null);
        // Reading first.json back shows that the downloaded flag was written to the file.
        try (InputStream in = new FileInputStream(host.context.getFileStreamPath("first.json"))) {
            saved.read(in);
        }
        assertTrue(saved.isReady(uri));
    }
}
