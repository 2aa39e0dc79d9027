/*
 * Two checks on the external storage state: reading needs it mounted, read-only included, while
 * downloading needs it mounted writable.
 */
package com.mivorio.dev381207.app648057;

import android.os.Environment;

/**
 * State of the external storage that holds the audio cache.
 */
public final class StorageUtils {

    private StorageUtils() {
    }

    /**
     * @return true if the external storage is mounted, so cached files can be read
     */
    public static boolean isExternalStorageAvailable() {
        final String state = Environment.getExternalStorageState();
        // A read-only mount still lets cached files be read, so it counts here but not in
        // isDownloadAllowed.
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * @return true if the external storage is mounted writable, so queued downloads can start
     */
    public static boolean isDownloadAllowed() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
