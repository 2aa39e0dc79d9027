/*
 * Tests, under Robolectric, that the audio cache service saves play positions and reads them back,
 * merges an older per-podcast cache file exactly once and deletes it, and records a finished
 * download in the cache file the download names. Each test starts the service with startCache,
 * which selects the current file and then runs every service the cache asked for.
 * runStartedServices does the system's part: it builds each requested saver, loader or updater and
 * calls onHandleIntent directly, then idles the main looper so results posted back are handled.
 * The in-memory cache maps are static and keyed by file name, so they are shared across tests and
 * cleared in tearDown.
 */
package com.mivorio.dev381207.app648057;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.support.v4.content.LocalBroadcastManager;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest {

    private static final String CURRENT = "audio_cache.dat";
    /**
     * The name of a podcast's own cache file; the merge test writes it, merges it into CURRENT and
     * expects it deleted afterwards.
     */
    private static final String OLD = "Podcast00000_cache.dat";
    private static final String PLAYED = "http://podcasts.example.com/played.mp3";
    private static final String DOWNLOADED = "http://podcasts.example.com/downloaded.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every controller built by startCache, kept so tearDown can destroy each one, including the
     * restarted service in the first test.
     */
    private final List<ServiceController<AudioCacheService>> started = new ArrayList<>();

    @After
    public void tearDown() {
        // The local broadcast manager outlives a test; destroying unregisters the receivers.
        for (ServiceController<AudioCacheService> controller : started)
            controller.destroy();
        // Dropping both static maps means the next test, or a later start, has to read the files
        // instead of reusing what this test left in memory.
        AudioCacheService.putCacheMap(CURRENT, null);
        AudioCacheService.putCacheMap(OLD, null);
    }

    /**
     * Runs the saver, loader and updater requests the cache service made, as the system would, and
     * returns the names of the other services started.
     */
    private List<String> runStartedServices() {
        List<String> others = new ArrayList<>();
        Intent intent;
        // Workers may start further services; each intent is handled before the next is taken, so
        // the loop also picks those up and ends only when the queue is empty.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioCacheSaver.class.getName()))
                Robolectric.buildService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
            else if (name.equals(AudioCacheLoader.class.getName()))
                Robolectric.buildService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
            else if (name.equals(AudioCacheUpdater.class.getName()))
                Robolectric.buildService(AudioCacheUpdater.class, intent).create().get().onHandleIntent(intent);
            else
                others.add(name);
            // Idling after each intent lets anything the worker posted to the main thread land
            // first, such as a loaded map reaching the cache service.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return others;
    }

    private AudioCacheService startCache() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        started.add(controller);
        AudioCacheService cache = controller.get();
        // The file is selected before the queued requests are run, so the returned service already
        // holds what CURRENT contained.
        cache.selectFile(CURRENT);
        runStartedServices();
        return cache;
    }

    @Test
    public void positionsAreSavedAndReadBackAndAPodcastsOldFileIsMergedOnce() throws Exception {
        AudioCacheService cache = startCache();
        // A position of 61000 ms with state PAUSED, which must survive the save and the restart
        // below.
        cache.setProgressAndStatus(PLAYED, 61000, CacheItem.CacheState.PAUSED);

        // The podcast's own cache file from before the shared one.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setFilePath(DOWNLOADED, "/sdcard/episode.mp3");
        old.setCached(DOWNLOADED, true);
        old.setStatus(DOWNLOADED, CacheItem.CacheState.DOWNLOADED);
        AudioCacheSaver.writeCacheFile(app, OLD, old);

        // After the merge requests run, the cache is expected to hold both the downloaded entry
        // from OLD and the position it already had.
        cache.mergeFile(OLD);
        runStartedServices();
        assertTrue(cache.isCached(DOWNLOADED));
        assertEquals(61000, cache.getDownloadProgress(PLAYED));
        File oldFile = app.getFileStreamPath(OLD);
        // The old file is checked up to 500 times with 10 ms sleeps, about five seconds in all,
        // idling the main looper between checks; the assert after this loop fails if the file is
        // still there.
        for (int i = 0; i < 500 && oldFile.exists(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(oldFile.exists());
        assertNull(AudioCacheService.getCacheMap(OLD));
        // With the file and its map gone, a second merge must start no service at all, which the
        // null next-started-service check proves.
        cache.mergeFile(OLD);
        assertNull("merged only once", shadowOf(app).getNextStartedService());

        // The screen stops: the changes are saved, and a later start reads them back.
        AudioCacheService.saveCache(app, cache);
        runStartedServices();
        // The in-memory map for CURRENT is dropped so the restarted service has to load what
        // saveCache wrote to storage.
        AudioCacheService.putCacheMap(CURRENT, null);
        AudioCacheService restarted = startCache();
        assertEquals(61000, restarted.getDownloadProgress(PLAYED));
        assertEquals(CacheItem.CacheState.PAUSED, restarted.getStatus(PLAYED));
        assertTrue(restarted.isCached(DOWNLOADED));
        assertEquals("/sdcard/episode.mp3", restarted.getFilePath(DOWNLOADED));
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThereAndAutoplays() throws Exception {
        AudioCacheService cache = startCache();
        // Action and extra names are the package prefix plus a suffix; the broadcast names OLD as
        // its cache file, not the selected CURRENT.
        String p = "com.mivorio.dev381207.app648057.";
        Intent downloaded = new Intent(p + "FileDownloader.broadcast.DOWNLOADED");
        downloaded.addCategory(Intent.CATEGORY_DEFAULT);
        downloaded.putExtra(p + "extra.FROM_URI", DOWNLOADED);
        downloaded.putExtra(p + "extra.TO_PATH", "/sdcard/episode.mp3");
        downloaded.putExtra(p + "extra.AUDIO_CACHE_FILENAME", OLD);
        downloaded.putExtra(p + "extra.AUTOPLAY", true);
        // The autoplay PendingIntent targets AudioService; the test expects it to be the only
        // service started that isn't part of the cache.
        downloaded.putExtra(p + "extra.AUTOPLAY_INTENT",
                PendingIntent.getService(app, 2, new Intent(app, AudioService.class), PendingIntent.FLAG_IMMUTABLE));
        LocalBroadcastManager.getInstance(app).sendBroadcast(downloaded);
        // Idling delivers the local broadcast to the receiver the cache service registered.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Collections.singletonList(AudioService.class.getName()), runStartedServices());
        // The selected cache isn't touched, because the download named OLD.
        assertFalse(cache.isCached(DOWNLOADED));
        // The OLD map is dropped and the file then read directly, so the asserts check what was
        // written to storage.
        AudioCacheService.putCacheMap(OLD, null);
        FileInputStream in = app.openFileInput(OLD);
        AudioCacheMap recorded = AudioCacheMap.load(in, null);
        in.close();
        assertTrue(recorded.isCached(DOWNLOADED));
        assertEquals(CacheItem.CacheState.DOWNLOADED, recorded.getStatus(DOWNLOADED));
        assertEquals("/sdcard/episode.mp3", recorded.getFilePath(DOWNLOADED));
    }
}
