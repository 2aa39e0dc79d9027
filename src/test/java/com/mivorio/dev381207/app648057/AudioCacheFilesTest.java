package com.mivorio.dev381207.app648057;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest {

    private static final String CURRENT = "audio_cache.dat";
    private static final String OLD = "Podcast00000_cache.dat";
    private static final String PLAYED = "http://podcasts.example.com/played.mp3";
    private static final String DOWNLOADED = "http://podcasts.example.com/downloaded.mp3";

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        AudioCacheService.putCacheMap(CURRENT, null);
        AudioCacheService.putCacheMap(OLD, null);
    }

    /** Runs the saver, loader and updater requests the cache service made, as the system would. */
    private void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            Class<? extends IntentService> type = name.equals(AudioCacheSaver.class.getName()) ? AudioCacheSaver.class
                    : name.equals(AudioCacheLoader.class.getName()) ? AudioCacheLoader.class : null;
            if (type == null)
                continue;
            IntentService service = Robolectric.buildService(type, intent).create().get();
            if (service instanceof AudioCacheSaver)
                ((AudioCacheSaver) service).onHandleIntent(intent);
            else
                ((AudioCacheLoader) service).onHandleIntent(intent);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private AudioCacheService startCache() {
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        cache.selectFile(CURRENT);
        runStartedServices();
        return cache;
    }

    @Test
    public void positionsAreSavedAndReadBackAndAPodcastsOldFileIsMergedOnce() throws Exception {
        AudioCacheService cache = startCache();
        cache.setProgressAndStatus(PLAYED, 61000, CacheItem.CacheState.PAUSED);

        // The podcast's own cache file from before the shared one.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setFilePath(DOWNLOADED, "/sdcard/episode.mp3");
        old.setCached(DOWNLOADED, true);
        old.setStatus(DOWNLOADED, CacheItem.CacheState.DOWNLOADED);
        AudioCacheSaver.writeCacheFile(app, OLD, old);

        cache.mergeFile(OLD);
        runStartedServices();
        assertTrue(cache.isCached(DOWNLOADED));
        assertEquals(61000, cache.getDownloadProgress(PLAYED));
        File oldFile = app.getFileStreamPath(OLD);
        for (int i = 0; i < 500 && oldFile.exists(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(oldFile.exists());
        assertNull(AudioCacheService.getCacheMap(OLD));
        cache.mergeFile(OLD);
        assertNull("merged only once", shadowOf(app).getNextStartedService());

        // The screen stops: the changes are saved, and a later start reads them back.
        AudioCacheService.saveCache(app, cache);
        runStartedServices();
        AudioCacheService.putCacheMap(CURRENT, null);
        AudioCacheService restarted = startCache();
        assertEquals(61000, restarted.getDownloadProgress(PLAYED));
        assertEquals(CacheItem.CacheState.PAUSED, restarted.getStatus(PLAYED));
        assertTrue(restarted.isCached(DOWNLOADED));
        assertEquals("/sdcard/episode.mp3", restarted.getFilePath(DOWNLOADED));
    }
}
