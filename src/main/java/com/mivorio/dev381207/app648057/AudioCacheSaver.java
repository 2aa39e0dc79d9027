/*
 * Runs on the IntentService worker thread, in the foreground for the whole time it exists. It
 * looks up the shared map by file name and saves it with writeCacheFile, which the updater also
 * uses. writeCacheFile writes a temporary file and renames it into place. The result is broadcast
 * locally with the file name.
 */
package com.mivorio.dev381207.app648057;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache map registered under extra.FILENAME (AudioCacheService.getCacheMap) to the
 * app's private file of that name, then broadcasts SAVED, or ERROR when there is no such map or the
 * write fails. It is started as a foreground service, so it shows the cache notification while it
 * runs.
 */
public class AudioCacheSaver extends IntentService {

    static final String ACTION_SAVED = "com.mivorio.dev381207.app648057.AudioCacheSaver.broadcast.SAVED";
    static final String ACTION_ERROR = "com.mivorio.dev381207.app648057.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A service started with startForegroundService must call startForeground soon after it
        // starts, so this is done before any request is handled. The notification id is shared
        // with the updater, so their notifications replace each other.
        startForeground(R.id.audio_cache_file_notification, buildNotification(this));
    }

    /**
     * The quiet notification the saver and the updater show while they write a cache file, on the
     * "audio_cache" channel (created here when AudioCacheService has not done so yet).
     */
    static Notification buildNotification(Context context) {
        // Notification channels exist only from Android O; on older releases the channel id given
        // to the builder is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel again only updates it, but the check keeps the channel's name and
            // settings as first set.
            if (manager.getNotificationChannel("audio_cache") == null) {
                NotificationChannel channel = new NotificationChannel("audio_cache",
                        context.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
                channel.setShowBadge(false);
                manager.createNotificationChannel(channel);
            }
        }
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    /**
     * Writes the map to a temporary file first and renames it over the old one, so a failed write
     * leaves the previous file whole.
     */
    static void writeCacheFile(Context context, String filename, AudioCacheMap map) throws IOException {
        // getFileStreamPath gives the same file that openFileInput reads in the loader.
        File file = context.getFileStreamPath(filename);
        // The temporary file sits in the same directory, so the rename stays on one filesystem.
        File temp = new File(file.getParentFile(), filename + ".tmp");
        FileOutputStream out = new FileOutputStream(temp);
        try {
            map.save(out);
            // sync makes the temporary file's data durable before the rename makes it the live
            // file.
            out.getFD().sync();
        } finally {
            out.close();
        }
        // If the rename fails, the temporary file is removed and the previous file is left as it
        // was.
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Unable to write " + file);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String filename = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILENAME");
        // ERROR is the default, so a missing map or a failed write both report it.
        String action = ACTION_ERROR;
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map != null) {
            try {
                writeCacheFile(this, filename, map);
                action = ACTION_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev381207.app648057.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
