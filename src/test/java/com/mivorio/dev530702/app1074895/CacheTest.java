/*
 * Tests the audio cache under Robolectric. A loopback HTTP server serves a normal, an HTML and a
 * stalling MP3, and a receiver records every cache and downloader broadcast. Started services are
 * not run by Robolectric, so runStartedServices pulls each started intent and runs it on this
 * thread, idling the main looper in between. Work on other threads is awaited with waitFor. Cache
 * services come from startCache, so tearDown can destroy them before it unregisters the receiver
 * and stops the server.
 */
package com.mivorio.dev530702.app1074895;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    private static final int MIB = 1024 * 1024;

    private HttpServer server;
    /**
     * Holds the slow response in the middle until the test or tearDown releases it.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    /**
     * Counted down once the first part of the slow response has been flushed to the client.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    /**
     * Counts hits on /song.mp3, so a cache hit can be told apart from a second download.
     */
    private int audioRequests;
    private Application app;
    private final List<Intent> broadcasts = Collections.synchronizedList(new ArrayList<>());
    private final List<ServiceController<AudioCacheService>> started = new ArrayList<>();
    private BroadcastReceiver receiver;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Answers with a declared 5 MiB body of zero bytes, typed audio/mpeg.
        server.createContext("/song.mp3", exchange -> {
            audioRequests++;
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 5 * MIB);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[5 * MIB]);
            }
        });
        // Declares an HTML type and, with length 0, a chunked body that is closed at once, so the
        // client gets an empty page.
        server.createContext("/page.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().close();
        });
        // Declares 5 MiB but sends only 2 MiB plus one byte, flushes and signals, then waits up to
        // 10 s before sending the remaining 3 MiB minus one.
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 5 * MIB);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[2 * MIB + 1]);
                out.flush();
                slowStarted.countDown();
                slowRelease.await(10, TimeUnit.SECONDS);
                out.write(new byte[3 * MIB - 1]);
            } catch (InterruptedException | IOException e) {
                // the client went away
            }
        });
        server.start();
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        };
        // Matches every cache result plus the downloader's progress and cancel broadcasts; the
        // category entry is needed because all of an intent's categories must appear in the
        // filter.
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{AudioCacheService.BROADCAST_ALREADY_IN_CACHE, AudioCacheService.BROADCAST_DOWNLOADING,
                AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_ERROR,
                AudioCacheService.BROADCAST_LOADED, AudioCacheService.BROADCAST_SAVED, FileDownloader.ACTION_PROGRESS,
                FileDownloader.ACTION_CANCELLED}) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        for (ServiceController<AudioCacheService> controller : started) {
            controller.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Frees a handler still parked in the slow response so its thread can finish as the server
        // stops.
        slowRelease.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        // Copying goes through the synchronized list's own lock, giving a snapshot that later
        // broadcasts cannot change.
        for (Intent intent : new ArrayList<>(broadcasts)) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    private static String action(String name) {
        return "com.mivorio.dev530702.app1074895.AudioCache.broadcast." + name;
    }

    /**
     * Plays Android's part: runs every service started so far, as the system would, on this
     * thread, then delivers the broadcasts.
     */
    private void runStartedServices() {
        Intent intent;
        // Only the four cache-related services are run; an intent for any other class is taken off
        // the queue and dropped.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(FileDownloader.class.getName())) {
                // Calling onHandleIntent directly runs the work to the end on the test thread,
                // with no worker thread.
                Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheLoader.class.getName())) {
                Robolectric.buildService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheSaver.class.getName())) {
                Robolectric.buildService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheUpdater.class.getName())) {
                Robolectric.buildService(AudioCacheUpdater.class, intent).create().get().onHandleIntent(intent);
            }
            // Idling between services delivers one service's broadcasts, and whatever they start,
            // before the next intent is read.
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits in real time for work on other threads, delivering the main looper's messages.
     */
    static void waitFor(java.util.function.BooleanSupplier condition) {
        // At most 500 polls of 10 ms, about 5 s; on timeout it returns quietly and the caller's
        // assertions report the failure.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private AudioCacheService startCache() {
        started.add(Robolectric.buildService(AudioCacheService.class).create());
        return started.get(started.size() - 1).get();
    }

    private static Intent request(String action, String extra, String value) {
        // All request actions share this prefix; the single extra carries the URI or the file
        // name.
        Intent intent = new Intent("com.mivorio.dev530702.app1074895.AudioCache.action." + action);
        intent.putExtra(extra, value);
        return intent;
    }

    @Test
    public void downloadFillsTheCacheOnceAndDeleteEmptiesIt() {
        AudioCacheService cache = startCache();
        String uri = url("/song.mp3");
        // The first DOWNLOAD makes the cache start a FileDownloader, which runStartedServices then
        // runs to the end.
        cache.onStartCommand(request("DOWNLOAD", AudioCacheService.EXTRA_FROM_URI, uri), 0, 1);
        runStartedServices();
        assertEquals(List.of(FileDownloader.ACTION_PROGRESS, FileDownloader.ACTION_PROGRESS, action("DOWNLOADING"),
                action("DOWNLOADED")), actions());
        CacheItem item = cache.getItem(uri);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.fileAvailable);
        assertEquals(5 * MIB, new File(item.fileName).length());
        assertTrue(item.fileName.startsWith(cache.getDirectory()));

        broadcasts.clear();
        // A second DOWNLOAD of the same URI is answered from the cache: one broadcast, no new HTTP
        // request, and the foreground state dropped.
        cache.onStartCommand(request("DOWNLOAD", AudioCacheService.EXTRA_FROM_URI, uri), 0, 2);
        runStartedServices();
        assertEquals(List.of(action("ALREADY_IN_CACHE")), actions());
        assertEquals(1, audioRequests);
        assertTrue(shadowOf(cache).isForegroundStopped());

        broadcasts.clear();
        cache.onStartCommand(request("DELETE", AudioCacheService.EXTRA_FROM_URI, uri), 0, 3);
        // DELETE is not run through runStartedServices; its DELETED broadcast is awaited in real
        // time.
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> !broadcasts.isEmpty());
        assertEquals(List.of(action("DELETED")), actions());
        assertFalse(new File(item.fileName).exists());
        assertFalse(cache.getItem(uri).fileAvailable);
    }

    @Test
    public void htmlOrHttpErrorEndsInErrorWithNoFile() {
        AudioCacheService cache = startCache();
        // An HTML body and a 404, since no context is registered for /missing.mp3, must both end
        // in ERROR.
        for (String path : new String[]{"/page.mp3", "/missing.mp3"}) {
            broadcasts.clear();
            String uri = url(path);
            assertTrue(cache.startDownload(uri, false, false, null));
            runStartedServices();
            // Only the last broadcast is checked, so any broadcasts before the error are ignored.
            Intent error = broadcasts.get(broadcasts.size() - 1);
            assertEquals(action("ERROR"), error.getAction());
            String message = error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
            // The message names the cause, text/html or 404, and is passed as the assertion text
            // so a failure is readable.
            assertTrue(message, message.contains(path.equals("/page.mp3") ? "text/html" : "404"));
            assertEquals(CacheItem.CacheState.ERROR, cache.getItem(uri).state);
            assertFalse(new File(cache.getItem(uri).fileName).exists());
        }
    }

    @Test
    public void cancelStopsARunningDownloadAndLeavesNoFile() throws InterruptedException {
        AudioCacheService cache = startCache();
        String uri = url("/slow.mp3");
        // The downloader intent is taken off the queue and started by hand, so the download runs
        // on the service's worker while this thread waits.
        cache.startDownload(uri, false, false, null);
        Intent download = shadowOf(app).getNextStartedService();
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, download).create();
        downloader.startCommand(0, 1);
        // Waits until the server has sent its first part and the client has reported progress.
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
        waitFor(() -> actions().contains(FileDownloader.ACTION_PROGRESS));
        // cancelDownload queues a new FileDownloader intent; delivering it to the same running
        // downloader lets it reach the download in progress.
        cache.cancelDownload(uri);
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // The server may now finish sending; the cancelled download must still end with neither
        // the file nor its .part file.
        slowRelease.countDown();
        String path = cache.getItem(uri).fileName;
        waitFor(() -> !new File(path + ".part").exists() && actions().contains(FileDownloader.ACTION_CANCELLED));
        downloader.destroy();
        assertTrue(actions().contains(FileDownloader.ACTION_CANCELLED));
        assertFalse(actions().contains(action("DOWNLOADED")));
        assertFalse(new File(path).exists());
        assertFalse(new File(path + ".part").exists());
    }

    @Test
    public void cancelWithNoExtrasOrForAnotherDownloadIsHandledQuietly() {
        // Errors are recorded in this test too, to show that neither cancel causes one.
        IntentFilter errors = new IntentFilter(FileDownloader.ACTION_ERROR);
        errors.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, errors);
        // A cancel with no URI extra goes through the normal start path.
        Intent cancelAll = new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class);
        Robolectric.buildService(FileDownloader.class, cancelAll).create().startCommand(0, 1);
        // A cancel naming a download that is not running is handled directly on this thread.
        Intent stale = new Intent(cancelAll).putExtra(FileDownloader.EXTRA_FROM_URI, url("/song.mp3"));
        Robolectric.buildService(FileDownloader.class, stale).create().get().onHandleIntent(stale);
        shadowOf(Looper.getMainLooper()).idle();
        // Together the two cancels give exactly one CANCELLED and no ERROR.
        assertEquals(List.of(FileDownloader.ACTION_CANCELLED), actions());
    }

    @Test
    public void savedMapsLoadBackBySwitchAndMerge() {
        AudioCacheService first = startCache();
        // Gives the first service's map one queued item to save.
        first.setItemStatus("http://a/1.mp3", CacheItem.CacheState.QUEUED);
        first.onStartCommand(request("SAVE_CACHE", AudioCacheService.EXTRA_FILENAME, "one.dat"), 0, 1);
        runStartedServices();
        assertTrue(actions().contains(action("SAVED")));
        assertTrue(app.getFileStreamPath("one.dat").exists());
        // A second map, with capacity 8 and no deletion listener, is written straight to two.dat
        // with the saver's static write.
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setStatus("http://a/2.mp3", CacheItem.CacheState.DOWNLOADED);
        assertTrue(AudioCacheSaver.write(app, "two.dat", other));
        // Removes what AudioCacheService holds for one.dat, so switching back to it must go
        // through the loader, as the LOADED check shows.
        AudioCacheService.putCache("one.dat", null);
        // Destroys the first service and runs whatever it started on the way down.
        started.remove(0).destroy();
        runStartedServices();

        AudioCacheService second = startCache();
        second.switchFile("one.dat");
        runStartedServices();
        assertTrue(actions().contains(action("LOADED")));
        assertEquals(CacheItem.CacheState.QUEUED, second.getItem("http://a/1.mp3").state);

        // Merging keeps the loaded item and adds the other file's item with its state.
        second.loadAndMerge("two.dat");
        runStartedServices();
        assertTrue(second.isInCache("http://a/1.mp3"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, second.getItem("http://a/2.mp3").state);
        // A second merge of the same file starts no service.
        second.loadAndMerge("two.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadForAFileNoLongerCurrentIsRecordedByTheUpdater() throws IOException {
        AudioCacheService cache = startCache();
        // a.dat is made current before the download starts, and b.dat before the downloader runs,
        // so the download finishes for a file that is no longer current.
        cache.switchFile("a.dat");
        runStartedServices();
        String uri = url("/song.mp3");
        cache.startDownload(uri, false, false, null);
        Intent download = shadowOf(app).getNextStartedService();
        cache.switchFile("b.dat");
        Robolectric.buildService(FileDownloader.class, download).create().get().onHandleIntent(download);
        runStartedServices();
        assertTrue(actions().contains(action("DOWNLOADED")));
        // The result is not in the current map but was written into a.dat, which is read back here
        // with capacity 16.
        assertFalse(cache.isInCache(uri));
        AudioCacheMap saved = AudioCacheMap.readFrom(app.openFileInput("a.dat"), 16);
        assertEquals(CacheItem.CacheState.DOWNLOADED, saved.getStatus(uri));
        assertTrue(saved.isDownloaded(uri));
    }

    @Test
    public void cacheMapRules() throws IOException {
        List<String> changes = new ArrayList<>();
        List<String> deleted = new ArrayList<>();
        // Capacity 2; the deletion listener records each removed key, with "!" added when its file
        // could not be deleted.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + (success ? "" : "!")));
        map.statusListener = (key, status) -> changes.add(key + "=" + status);
        // setters create missing items; only a status change is reported
        map.setFilePath("k1", map.createFilePath("http://h/x/one.mp3"));
        map.setStatus("k1", CacheItem.CacheState.QUEUED);
        map.setStatus("k1", CacheItem.CacheState.QUEUED);
        // Repeating the same status and using an empty key both produce no report.
        map.setStatus("", CacheItem.CacheState.QUEUED);
        assertEquals(List.of("k1=QUEUED"), changes);
        assertTrue(map.getFileName("k1").endsWith("one.mp3"));
        assertEquals("", map.getFilePath("nothing"));
        // the least recently used item goes past the capacity, with its file
        File file = new File(map.getFilePath("k1"));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        // A third key in a map of capacity 2 evicts k1, the least recently used, and deletes its
        // file.
        map.setStatus("k2", CacheItem.CacheState.READY);
        map.setStatus("k3", CacheItem.CacheState.READY);
        assertFalse(map.contains("k1"));
        assertFalse(file.exists());
        assertEquals(List.of("k1"), deleted);
        // merge: the other map wins
        AudioCacheMap newer = new AudioCacheMap(4, null);
        // merge takes newer's state for k3 and keeps k2, which newer lacks.
        newer.setStatus("k3", CacheItem.CacheState.DOWNLOADED);
        map.merge(newer);
        assertEquals(CacheItem.CacheState.DOWNLOADED, map.getStatus("k3"));
        assertTrue(map.contains("k2"));
        // round trip keeps order (k3, then the last used k2) and fields
        map.setFilePath("k2", "/cache/two.mp3");
        map.setSize("k2", 7);
        map.setDownloaded("k2", true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        map.writeTo(out);
        AudioCacheMap back = AudioCacheMap.readFrom(new ByteArrayInputStream(out.toByteArray()), 2);
        back.setStatus("k4", CacheItem.CacheState.QUEUED);
        assertFalse(back.contains("k3"));
        CacheItem two = back.getItem("k2");
        assertEquals(List.of(CacheItem.CacheState.READY, true, "/cache/two.mp3", 7),
                List.of(two.state, two.fileAvailable, two.fileName, two.size));
    }

    @Test
    public void downloadManagerReportsChunks() throws IOException {
        List<Long> progress = new ArrayList<>();
        long[] total = new long[1];
        File to = new File(app.getCacheDir(), "chunks.mp3");
        // The listener checks that the total, 5 MiB, is set before the 2 MiB chunk size is asked
        // for.
        DownloadManager.Listener listener = new DownloadManager.Listener() {
            @Override
            public int getChunkSize() {
                assertEquals(5 * MIB, total[0]);
                return 2 * MIB;
            }

            @Override
            public boolean onProgress(long bytes) {
                progress.add(bytes);
                // Returning false lets the download go on, as the full-length file checked below
                // shows.
                return false;
            }

            @Override
            public void setTotalBytes(long totalBytes) {
                total[0] = totalBytes;
            }
        };
        DownloadManager.download(url("/song.mp3"), to, "audio/*", List.of("text/html"), listener);
        // 5 MiB in 2 MiB chunks reports at 2 and 4 MiB only; the last partial chunk gives no
        // report.
        assertEquals(List.of(2L * MIB, 4L * MIB), progress);
        assertEquals(5 * MIB, to.length());
    }
}
