/*
 * Drives real downloads through the cache. A local HTTP server provides the episode's bytes, the
 * AudioCacheService is bound and given a cache file, and the FileDownloader service is handed by
 * hand the intents the cache starts. A receiver records each local broadcast's action without the
 * shared prefix, plus the progress extras. The tests wait on these records while idling the main
 * looper, covering a completed download, a cancel mid-transfer and a refused HTML reply.
 */
package com.mivorio.dev381207.app648057;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import com.mivorio.dev381207.app648057.standin.LocalHttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheDownloadTest {

    /**
     * Shared prefix of actions and extras; the receiver strips it, so events read like
     * "AudioCache.broadcast.DOWNLOADED".
     */
    private static final String P = "com.mivorio.dev381207.app648057.";
    private static final String URI = "http://podcasts.example.com/shows/episode1.mp3";

    private final LocalHttpServer server = new LocalHttpServer();
    private final List<String> events = new ArrayList<>();
    /**
     * Progress and total bytes in pairs, in the order the PROGRESS broadcasts arrive, so the last
     * two entries are the final report.
     */
    private final List<Long> progress = new ArrayList<>();
    private Application app;
    private AudioCacheService cache;
    private ServiceController<FileDownloader> downloader;
    private ServiceController<AudioCacheService> cacheController;
    private BroadcastReceiver receiver;
    private byte[] body;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A 300 KiB non-constant pattern, so a missing or shifted byte in the cached file fails
        // the array comparison.
        body = new byte[300 * 1024];
        for (int i = 0; i < body.length; i++)
            body[i] = (byte) (i * 31);
        server.put(URI, body, "audio/mpeg");
        server.start();
        server.useAsProxy();

        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.DELETED",
                "FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.CANCELLED", "FileDownloader.broadcast.PROGRESS"})
            filter.addAction(P + action);
        // The filter lists CATEGORY_DEFAULT as well, so the cache and downloader broadcasts match
        // it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent.getAction().substring(P.length()));
                if (intent.getAction().endsWith("PROGRESS")) {
                    progress.add(intent.getLongExtra(P + "extra.PROGRESS_BYTES", -1));
                    progress.add(intent.getLongExtra(P + "extra.TOTAL_BYTES", -1));
                }
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

        // A screen starts and binds the cache service and selects the shared cache file.
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        // onBind returns a ServiceBinder, whose weak reference yields the running service
        // instance.
        cache = (AudioCacheService) ((ServiceBinder) cacheController.get().onBind(new Intent())).serviceReference.get();
        // Sets the cache file the service uses; tearDown clears the map stored under the same
        // name.
        cache.selectFile("audio_cache.dat");
        // The downloader is only created, not started, because its intents are delivered by
        // forwardToDownloader.
        downloader = Robolectric.buildService(FileDownloader.class).create();
    }

    @After
    public void tearDown() {
        // The local broadcast manager outlives a test; destroying unregisters the receivers.
        cacheController.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop();
        // Drops the map kept under this name, so entries from one test do not carry into the next.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    /** Hands the service intents the cache service started for FileDownloader to it. */
    private void forwardToDownloader() {
        Intent intent;
        // Robolectric records startService calls instead of running them; each recorded intent for
        // FileDownloader goes to the created downloader, and all others are drained and dropped.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(FileDownloader.class.getName()))
                downloader.get().onStartCommand(intent, 0, 1);
        }
    }

    /** Runs the main looper until the condition holds; the download runs on the downloader's thread. */
    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        // The wait is limited to ten seconds, after which the assertion fails the test.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            // Broadcasts and callbacks posted to the main thread only run when the paused main
            // looper is idled.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void aDownloadLandsInTheCacheWithProgressAndIsDeletedAgain() throws Exception {
        // download returns true and marks the item QUEUED before any byte has been fetched.
        assertTrue(cache.download(URI, false));
        assertEquals(CacheItem.CacheState.QUEUED, cache.getStatus(URI));
        forwardToDownloader();
        waitUntil(() -> events.contains("AudioCache.broadcast.DOWNLOADED"));

        assertTrue(cache.isCached(URI));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(URI));
        File file = new File(cache.getFilePath(URI));
        assertTrue(file.getPath().startsWith(Environment.getExternalStorageDirectory().getPath()));
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        // The final progress report gives the full body size as both the bytes done and the total.
        assertEquals(Long.valueOf(body.length), progress.get(progress.size() - 2));
        assertEquals(Long.valueOf(body.length), progress.get(progress.size() - 1));

        // Asking again finds it in the cache instead of downloading it.
        events.clear();
        assertTrue(cache.download(URI, false));
        // An item already in the cache becomes READY instead of being queued again.
        assertEquals(CacheItem.CacheState.READY, cache.getStatus(URI));
        assertTrue("no download notification left", shadowOf(cache).isForegroundStopped());

        // The screens delete by the episode's URI.
        assertTrue(cache.deleteFile(URI));
        waitUntil(() -> events.contains("AudioCache.broadcast.DELETED"));
        assertFalse(file.exists());
        assertFalse(cache.isCached(URI));
    }

    @Test
    public void aCancelledDownloadLeavesNoFile() throws Exception {
        // A 20 ms pause per chunk keeps the transfer running long enough to cancel it midway.
        server.setChunkDelayMillis(20);
        assertTrue(cache.download(URI, false));
        forwardToDownloader();
        waitUntil(() -> events.contains("FileDownloader.broadcast.DOWNLOADING"));

        // The cancel also reaches the downloader as a started-service intent, so it is forwarded
        // like the download.
        cache.cancelDownload(URI);
        forwardToDownloader();
        waitUntil(() -> events.contains("FileDownloader.broadcast.CANCELLED"));
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getStatus(URI));

        // The worker stops at its next chunk and deletes what it wrote.
        File file = new File(cache.getFilePath(URI));
        // lastIndexOf differs from indexOf only once a second CANCELLED has arrived, so this waits
        // for that second broadcast and for the file to be gone.
        waitUntil(() -> !file.exists() && events.lastIndexOf("FileDownloader.broadcast.CANCELLED") != events.indexOf("FileDownloader.broadcast.CANCELLED"));
        assertFalse(cache.isCached(URI));
        // The cancel request itself is no download: once the worker has reached it, nothing changed.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getStatus(URI));
    }

    @Test
    public void aPageInsteadOfAudioIsRefused() throws Exception {
        // The same URI now answers with an HTML page served as text/html.
        server.put(URI, "<html></html>".getBytes("UTF-8"), "text/html; charset=utf-8");
        List<String> errors = new ArrayList<>();
        // What a screen's cache receiver reads: the episode and the downloader's message.
        IntentFilter filter = new IntentFilter(P + "AudioCache.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra(P + "extra.FROM_URI") + " " + intent.getStringExtra(P + "extra.ERROR_MESSAGE"));
            }
        }, filter);
        assertTrue(cache.download(URI, false));
        forwardToDownloader();
        waitUntil(() -> !errors.isEmpty());
        // The error line joins the source URI and the downloader's message with a space.
        assertEquals(URI + " Unacceptable content-type.", errors.get(0));
        assertEquals(CacheItem.CacheState.ERROR, cache.getStatus(URI));
        assertFalse(cache.isCached(URI));
    }
}
