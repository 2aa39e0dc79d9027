/*
 * Runs on the IntentService worker thread in the foreground, using the saver's notification. It
 * updates a single entry in a named cache map and saves that map with the saver's writeCacheFile.
 * When the map is not yet registered it is read from disk, or started empty, and registered first,
 * so later readers share that instance.
 */
package com.mivorio.dev381207.app648057;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a finished download in a cache file other than the current one: the entry
 * KEY of the map for AUDIO_CACHE_FILENAME (the registered map, else the file read from disk, else a
 * new map) is marked cached at PATH and DOWNLOADED, the file is written and SAVED is broadcast with
 * the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT); ERROR when that fails.
 */
public class AudioCacheUpdater extends IntentService {

    static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev381207.app648057.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String ACTION_SAVED = "com.mivorio.dev381207.app648057.AudioCacheUpdater.broadcast.SAVED";
    static final String ACTION_ERROR = "com.mivorio.dev381207.app648057.AudioCacheUpdater.broadcast.ERROR";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The saver's notification id and builder are reused, so only one cache notification shows
        // while either service writes.
        startForeground(R.id.audio_cache_file_notification, AudioCacheSaver.buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Only SET_DOWNLOADED is handled; other intents end here without a broadcast.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.PATH");
        String action = ACTION_ERROR;
        // A missing PATH is allowed; setFilePath stores it as "".
        if (filename != null && filename.length() > 0 && key != null && key.length() > 0) {
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    try {
                        map = AudioCacheLoader.readCacheFile(this, filename);
                    } catch (FileNotFoundException e) {
                        // A cache file that does not exist yet is treated as an empty map rather
                        // than an error.
                        map = new AudioCacheMap(null);
                    }
                    AudioCacheService.putCacheMap(filename, map);
                }
                // Status is set last, after path and cached flag, so a status listener sees a
                // complete entry.
                map.setFilePath(key, path);
                map.setCached(key, true);
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                AudioCacheSaver.writeCacheFile(this, filename, map);
                action = ACTION_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied back, so the receiver gets KEY, PATH and the autoplay
        // extras it sent.
        if (intent.getExtras() != null)
            result.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
