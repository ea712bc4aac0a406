/*
 * Tests AudioCacheService, AudioCacheLoader and AudioCacheSaver by starting intents and then
 * checking the recorded broadcasts, the service's entries, files on disk and notifications. A
 * local HttpServer on a free port stands in for the network. Each reply body is "sound of " plus
 * the request path plus served; paths under /missing get a 404 and .html paths get a text/html
 * type, and every request is counted in fetches. Most tests start intents, call host.deliver, and
 * then assert through the received helper, which pulls one extra out of each broadcast of a given
 * action in the order they were sent.
 */
package com.selberia.radioSmoothJazz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * These prefixes are shared with AppExample, which builds its cache intents from the same
     * strings.
     */
    static final String EXTRA = "com.selberia.radioSmoothJazz.extra.";
    static final String ACTION = "com.selberia.radioSmoothJazz.AudioCache.action.";
    static final String BROADCAST = "com.selberia.radioSmoothJazz.AudioCache.broadcast.";
    /**
     * All nine cache broadcast actions, recorded in setUp so any test can read any of them.
     */
    static final String[] BROADCASTS = {BROADCAST + "STATUS_CHANGE", BROADCAST + "ALREADY_IN_CACHE",
            BROADCAST + "DELETED", BROADCAST + "CANCELLED", BROADCAST + "ERROR", BROADCAST + "DOWNLOADING",
            BROADCAST + "DOWNLOADED", BROADCAST + "LOADED", BROADCAST + "SAVED"};

    private final Application app = RuntimeEnvironment.getApplication();
    private final AndroidHost host = new AndroidHost();
    /**
     * The handler runs on the server's own thread, so the counter is atomic and served is volatile
     * to keep both visible across threads.
     */
    private final AtomicInteger fetches = new AtomicInteger();
    /**
     * Appended to every body, so a test can change it and tell a refetched file from the old one.
     */
    private volatile String served = "";
    private HttpServer server;
    private List<Intent> broadcasts;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, and url() reads back the port it chose.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            fetches.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            byte[] body = ("sound of " + path + served).getBytes();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The body length is known in advance, so it is sent as the exact content length.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        broadcasts = host.record(BROADCASTS);
        service = host.bind(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent action(String name) {
        return new Intent(ACTION + name).setClass(app, AudioCacheService.class);
    }

    /**
     * Every URL is started before a single deliver, so all of them are queued and run as one
     * batch.
     */
    private void download(String... urls) {
        for (String url : urls) {
            app.startService(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url));
        }
        host.deliver();
    }

    /**
     * Returns the extra EXTRA+extra from each broadcast whose action is BROADCAST+name, in send
     * order. A broadcast without that extra contributes null.
     */
    private List<String> received(String name, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(BROADCAST + name)) {
                values.add(intent.getStringExtra(EXTRA + extra));
            }
        }
        return values;
    }

    private static String read(String path) throws IOException {
        try (InputStream in = new FileInputStream(path)) {
            return new String(in.readAllBytes());
        }
    }

    /**
     * Reads an app-private file written by the service or saver into a fresh map of size 10.
     */
    private AudioCacheMap readCacheFile(String name) throws IOException {
        AudioCacheMap map = new AudioCacheMap(10, null);
        try (InputStream in = app.openFileInput(name)) {
            map.read(in);
        }
        return map;
    }

    @Test
    public void startsWithItsChannelAndHandsItselfToBoundClients() {
        app.startService(action("START"));
        host.deliver();
        // START is expected to create the "audio_cache" notification channel with its name taken
        // from resources, and binding again must return the same service instance.
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(app.getString(R.string.audio_manager_notification_channel),
                manager.getNotificationChannel("audio_cache").getName());
        assertTrue(host.bind(AudioCacheService.class) == service);
    }

    @Test
    public void entriesAreReadAndSetThroughTheBinder() {
        String first = "http://example.org/a.mp3";
        String second = "http://example.org/b.mp3";
        // Only the two calls that set a status are expected to broadcast STATUS_CHANGE, giving
        // QUEUED then ERROR. setCached and setPosition send nothing.
        service.setStatus(first, CacheItem.CacheStatus.QUEUED);
        service.setCached(first, true);
        service.setPosition(first, 1200);
        service.setDuration(second, 5000, CacheItem.CacheStatus.ERROR);
        host.deliver();

        assertEquals(List.of("QUEUED", "ERROR"), received("STATUS_CHANGE", "STATUS"));
        assertEquals(List.of(first, second), received("STATUS_CHANGE", "FILE"));
        assertTrue(service.hasItem(first) && service.hasItem(second));
        assertTrue(service.isDownloaded(first));
        assertFalse(service.isDownloaded(second));
        assertEquals(1200, service.getItem(first).position);
        assertEquals(5000, service.getItem(second).duration);
        assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(second).status);
        // An unknown key gives an item with an empty key rather than null. A key that has no path
        // set gives empty strings for its path and file name.
        assertEquals("", service.getItem("http://example.org/unknown.mp3").key);
        assertEquals("", service.getPath(first));
        assertEquals("", service.getFileName(first));
        assertTrue(service.getDirectory().startsWith(android.os.Environment.getExternalStorageDirectory().getPath()));
    }

    @Test
    public void aMapOverItsSizeDropsTheLeastRecentlyUsedEntryAndItsFile() throws IOException {
        // A map of size 2 is registered under a name and switched to, so the service works on this
        // exact instance. After each setPath, k1 is read to make it the most recent. The order
        // goes k1, then k2,k1, and when k3 arrives it is k2 that is least recently used. So k2 and
        // its file go, k1 and k3 stay, and DELETED is broadcast for k2.
        AudioCacheMap small = new AudioCacheMap(2, null);
        AudioCacheService.registerCache("small", small);
        service.switchCache("small", false);
        List<String> paths = new ArrayList<>();
        for (String key : new String[]{"k1", "k2", "k3"}) {
            File file = new File(service.getDirectory(), key);
            file.getParentFile().mkdirs();
            assertTrue(file.createNewFile());
            paths.add(file.getPath());
            small.setPath(key, file.getPath());
            service.getItem("k1");
        }
        // The file deletion and the DELETED broadcast are only checked after the queued work runs.
        host.deliver();

        assertTrue(service.hasItem("k1") && service.hasItem("k3"));
        assertFalse(service.hasItem("k2"));
        assertFalse(new File(paths.get(1)).exists());
        assertTrue(new File(paths.get(0)).exists());
        assertEquals(List.of("k2"), received("DELETED", "FROM_URI"));
    }

    @Test
    public void downloadsIntoTheCacheWithProgressAndAutoplay() throws IOException {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> progress = new ArrayList<>();
        // Each progress broadcast takes a snapshot of the download notification as it was at that
        // moment, so later updates don't hide it.
        IntentFilter filter = new IntentFilter("com.selberia.radioSmoothJazz.FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress.add(shadowOf(manager).getNotification(R.id.audio_download_notification));
            }
        }, filter);
        // Only the first download carries autoplay, and exactly one "play" broadcast is expected.
        // FLAG_IMMUTABLE is required for a PendingIntent on recent platform levels.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        String first = url("/one.mp3");
        String second = url("/two.mp3");
        // The first URL is started here with its autoplay extras, and the second goes through
        // download(), whose deliver then runs both.
        app.startService(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", first)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        download(second);

        for (String url : new String[]{first, second}) {
            assertTrue(service.isDownloaded(url));
            assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem(url).status);
            assertEquals(service.getDirectory(), new File(service.getPath(url)).getParent());
            assertEquals("sound of " + url.substring(url.lastIndexOf('/')), read(service.getPath(url)));
        }
        assertEquals(List.of(first, second), received("DOWNLOADING", "FROM_URI"));
        assertEquals(List.of(first, second), received("DOWNLOADED", "FROM_URI"));
        assertEquals(2, progress.size());
        assertEquals(service.getFileName(first), progress.get(0).extras.getString(Notification.EXTRA_TEXT));
        // Both values are 17 because the body "sound of /one.mp3" is 9 + 8 = 17 bytes, so the
        // progress snapshot shows the finished download.
        assertEquals(17, progress.get(0).extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(17, progress.get(0).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // Once both downloads end, the service is expected to have left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());
    }

    @Test
    public void aCachedUrlWithItsFileIsFetchedAgainOnlyWithOverwrite() throws IOException {
        String url = url("/one.mp3");
        download(url);
        // Cleared so that only the repeated request's broadcasts are checked. The repeat must not
        // reach the server, so fetches stays at 1, and it answers ALREADY_IN_CACHE with status
        // READY.
        broadcasts.clear();
        download(url);

        assertEquals(1, fetches.get());
        assertEquals(List.of(url), received("ALREADY_IN_CACHE", "FROM_URI"));
        assertEquals(List.of("READY"), received("STATUS_CHANGE", "STATUS"));
        assertTrue(shadowOf(service).isForegroundStopped());

        // Only OVERWRITE fetches again, and the changed body proves the file on disk was replaced.
        served = " changed";
        app.startService(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url).putExtra(EXTRA + "OVERWRITE", true));
        host.deliver();
        assertEquals(2, fetches.get());
        assertEquals("sound of /one.mp3 changed", read(service.getPath(url)));
    }

    @Test
    public void htmlAndHttpErrorsEndInErrorWithNoFileKept() {
        String page = url("/page.html");
        String missing = url("/missing.mp3");
        // The error's FILE extra carries a message holding the content type for the HTML page and
        // the status code for the 404.
        download(page, missing);

        assertEquals(2, received("ERROR", "FILE").size());
        assertTrue(received("ERROR", "FILE").get(0).contains("text/html"));
        assertTrue(received("ERROR", "FILE").get(1).contains("404"));
        for (String url : new String[]{page, missing}) {
            assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(url).status);
            assertFalse(service.isDownloaded(url));
            // A failed URL still has a path, but no file may remain there.
            assertFalse(new File(service.getPath(url)).exists());
        }
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFileAndTheCachedMark() {
        String url = url("/one.mp3");
        download(url);
        String path = service.getPath(url);
        // DELETE is expected to remove the file, clear the downloaded mark and set the status back
        // to READY.
        app.startService(action("DELETE").putExtra(EXTRA + "FROM_URI", url));
        host.deliver();

        assertFalse(new File(path).exists());
        assertFalse(service.isDownloaded(url));
        assertEquals(CacheItem.CacheStatus.READY, service.getItem(url).status);
        assertEquals(List.of(url), received("DELETED", "FROM_URI"));

        download(url);
        // Tasks handed to AsyncTask's executor are collected instead of run, so any background
        // work started by service.delete runs only after the service is destroyed. Idling the main
        // looper then runs their results. A second DELETED is still expected.
        List<Runnable> deleting = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(deleting::add);
        service.delete(url);
        host.destroy(AudioCacheService.class);
        deleting.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(url, url), received("DELETED", "FROM_URI"));
    }

    @Test
    public void savesTheCacheOnlyWhenItChanged() throws IOException {
        download(url("/one.mp3"), url("/two.mp3"));
        // The first save writes the file and broadcasts SAVED. The second asks for ONLY_IF_CHANGED
        // with nothing changed in between, so no second SAVED may appear.
        app.startService(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved"));
        host.deliver();

        AudioCacheMap saved = readCacheFile("saved");
        assertTrue(saved.isDownloaded(url("/one.mp3")) && saved.isDownloaded(url("/two.mp3")));
        assertEquals(List.of("saved"), received("SAVED", "FILENAME"));

        app.startService(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        host.deliver();
        assertEquals(1, received("SAVED", "FILENAME").size());
    }

    @Test
    public void aChangeMadeWhileASaveRunsIsLeftForTheNextSave() throws IOException {
        // The service is destroyed and bound again after the receiver is registered. The receiver
        // changes the map each time the saver reports SAVED.
        host.destroy(AudioCacheService.class);
        IntentFilter saverDone = new IntentFilter("com.selberia.radioSmoothJazz.AudioCacheSaver.broadcast.SAVED");
        saverDone.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                // This change comes after the save it reacts to, so the first file must lack
                // "late". The map must still count as changed, so that the ONLY_IF_CHANGED save
                // below writes it.
                service.setStatus("late", CacheItem.CacheStatus.READY);
            }
        }, saverDone);
        service = host.bind(AudioCacheService.class);
        service.setStatus("early", CacheItem.CacheStatus.READY);
        app.startService(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved"));
        host.deliver();
        assertFalse(readCacheFile("saved").hasItem("late"));

        app.startService(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        host.deliver();
        assertTrue(readCacheFile("saved").hasItem("late"));
    }

    @Test
    public void aRestartedServiceLoadsItsCacheFile() {
        // Destroying after a download is expected to save "restart", and deliver runs that save.
        // Registering null under the name is followed by an expectation that the new service lacks
        // the entry until it switches, so the entry can only come back from the file.
        service.switchCache("restart", false);
        download(url("/one.mp3"));
        host.destroy(AudioCacheService.class);
        host.deliver();
        AudioCacheService.registerCache("restart", null);
        broadcasts.clear();

        AudioCacheService restarted = host.bind(AudioCacheService.class);
        assertFalse(restarted.hasItem(url("/one.mp3")));
        restarted.switchCache("restart", false);
        host.deliver();
        assertTrue(restarted.isDownloaded(url("/one.mp3")));
        assertEquals(List.of("restart"), received("LOADED", "FILENAME"));

        // Loading a file that does not exist answers with one ERROR broadcast.
        app.startService(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "absent"));
        host.deliver();
        assertEquals(1, received("ERROR", "FILE").size());
    }

    @Test
    public void aLoadWithMergeAndDeleteJoinsTheFileToTheCurrentCache() throws IOException {
        service.setStatus("current", CacheItem.CacheStatus.READY);
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setCached("merged", true);
        try (OutputStream out = app.openFileOutput("other", Context.MODE_PRIVATE)) {
            other.write(out);
        }
        // The loader is started directly. MERGE_AND_DELETE must add the file's entries to the
        // current map without dropping "current", delete the file and broadcast LOADED.
        app.startService(new Intent(app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "other").putExtra(EXTRA + "MERGE_AND_DELETE", true));
        host.deliver();

        assertTrue(service.hasItem("current"));
        assertTrue(service.isDownloaded("merged"));
        assertFalse(app.getFileStreamPath("other").exists());
        assertEquals(List.of("other"), received("LOADED", "FILENAME"));
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedInThatFile() throws IOException {
        service.switchCache("first", false);
        host.deliver();
        String url = url("/one.mp3");
        // download returns true for both URLs, even the one that will 404. The switch to "second"
        // happens before the queued downloads run.
        assertTrue(service.download(url));
        assertTrue(service.download(url("/missing.mp3")));
        service.switchCache("second", false);
        broadcasts.clear();
        host.deliver();

        // The finished download is expected in the "first" file, not in the map now in use. Only
        // the URL that succeeded broadcasts DOWNLOADED.
        assertTrue(readCacheFile("first").isDownloaded(url));
        assertFalse(service.hasItem(url));
        assertEquals(List.of(url), received("DOWNLOADED", "FROM_URI"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void destroyAfterAChangeSavesTheCurrentFile() throws IOException {
        service.switchCache("destroyed", false);
        host.deliver();
        service.setStatus("changed", CacheItem.CacheStatus.READY);
        // Destroying after an unsaved change must start exactly one AudioCacheSaver. peek leaves
        // it queued so deliver can run it, and after that no further service start may be pending.
        host.destroy(AudioCacheService.class);

        Intent save = shadowOf(app).peekNextStartedService();
        assertNotNull(save);
        assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
        host.deliver();
        assertTrue(readCacheFile("destroyed").hasItem("changed"));
        assertNull(shadowOf(app).getNextStartedService());
    }
}
