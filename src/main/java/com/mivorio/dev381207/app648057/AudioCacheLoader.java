/*
 * Runs on the IntentService worker thread, one request at a time. It loads a saved cache map from
 * the app's private files and registers it in AudioCacheService's shared table under its file
 * name. The outcome is broadcast locally with the same extras it was given. The map is registered
 * before the broadcast, so a receiver of LOADED can fetch it by name at once.
 */
package com.mivorio.dev381207.app648057;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private cache file named in extra.FILENAME, registers the map with
 * AudioCacheService.putCacheMap under that name, and broadcasts LOADED; FILE_NOT_FOUND when there is
 * no such file, ERROR when it cannot be read. The MERGE_AND_DELETE flag is echoed back, because the
 * receiver treats a merge differently from a switch.
 */
public class AudioCacheLoader extends IntentService {

    static final String ACTION_LOADED = "com.mivorio.dev381207.app648057.AudioCacheLoader.broadcast.LOADED";
    static final String ACTION_FILE_NOT_FOUND = "com.mivorio.dev381207.app648057.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String ACTION_ERROR = "com.mivorio.dev381207.app648057.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /** Reads the app's private cache file of that name; FileNotFoundException when there is none. */
    static AudioCacheMap readCacheFile(Context context, String filename) throws IOException {
        // openFileInput throws FileNotFoundException for a missing file, which onHandleIntent
        // reports as FILE_NOT_FOUND rather than ERROR.
        FileInputStream in = context.openFileInput(filename);
        try {
            // A loaded map gets no delete listener, so deletions made by its merge go unreported
            // unless a listener is set later.
            return AudioCacheMap.load(in, null);
        } finally {
            in.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An IntentService may be handed a null intent; there is nothing to load or report then.
        if (intent == null)
            return;
        String filename = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev381207.app648057.extra.MERGE_AND_DELETE", false);
        String action;
        // A missing or empty name is treated as an error without touching the disk.
        if (filename == null || filename.length() == 0) {
            action = ACTION_ERROR;
        } else {
            try {
                AudioCacheService.putCacheMap(filename, readCacheFile(this, filename));
                action = ACTION_LOADED;
            } catch (FileNotFoundException e) {
                action = ACTION_FILE_NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                action = ACTION_ERROR;
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // The name is echoed even when null, so receivers can match the reply to their request.
        result.putExtra("com.mivorio.dev381207.app648057.extra.FILENAME", filename);
        result.putExtra("com.mivorio.dev381207.app648057.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
