/*
 * Keeps a live AudioCacheMap of cached audio entries for the selected cache file and hands slow
 * work to other services. FileDownloader fetches audio, AudioCacheSaver writes a map,
 * AudioCacheLoader reads or merges one, and AudioCacheUpdater records a finished download into
 * another cache file. Their results come back as local broadcasts to four inner receivers,
 * registered in onCreate and unregistered in onDestroy, which update state and send the service's
 * own AudioCache broadcasts. A static registry of maps keyed by cache filename outlives service
 * instances. Queued downloads keep the service in the foreground until their count drops to zero.
 */
package com.mivorio.dev381207.app648057;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheSnapshot, so bound clients (through the binder from onBind) and started intents
 * reach the same live map. Each query method returns a default when cacheMap is null, as it is
 * after onDestroy: -1, NONE, an empty item, false or "".
 */
public class AudioCacheService extends Service implements CacheSnapshot {
    /**
     * Assigned in onCreate, and every broadcast and receiver registration goes through it, so no
     * broadcast helper can run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Shared by every instance and created lazily by putCacheMap as a ConcurrentHashMap; it stays
     * null until the first registration, which is why getCacheMap checks it. Entries are removed
     * only by putCacheMap with a null map or by the merge path of the loader receiver.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the cache file whose save is in flight, or "" when none. startSaving refuses a
     * second save for this same name, and the saver receiver ignores results for any other name.
     * Starting a save for a new name therefore means only that newer save's result is acted on.
     */
    private String savingFilename;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the cache file the loader is reading, or "" when none. loadFile skips a request for
     * this name, and the loader receiver resets it as that load's result comes in.
     */
    private String loadingFilename;
    /**
     * When non-empty, names a cache file to load once the in-flight save ends; each of the saver
     * receiver's three outcomes loads it and resets it to "".
     */
    private String queuedFilename = "";
    /**
     * The cache file the live map belongs to, "" until one is selected. It is stamped on download
     * and cancel intents as AUDIO_CACHE_FILENAME, and the downloader receiver compares that stamp
     * with it to decide whether an event belongs to the live map.
     */
    private String currentFilename = "";
    /**
     * Millisecond timestamps compared by hasUnsavedChanges. Status changes and finished loads or
     * merges move lastModifiedTime, and the saver receiver moves lastSavedTime when a save is
     * confirmed. Example: a change at 5000 with a confirmation at 4000 counts as unsaved; a
     * confirmation at 6000 then makes it saved.
     */
    private long lastModifiedTime;
    private long lastSavedTime;
    /**
     * Obtained in onCreate and used for the channel on Android O and newer and for every progress
     * update.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Downloads started by startDownload that have not yet reported an end. Each queued download
     * adds one, and each complete, cancelled or error event for a pending or live-file URI
     * subtracts one. The count is clamped at 0, and reaching 0 saves and leaves the foreground.
     */
    private int activeDownloads;
    /**
     * URIs queued by startDownload or reported as downloading. The set is replaced by null
     * whenever it empties, so every reader checks for null first. Together with the live-file
     * stamp, membership decides whether an ending event counts activeDownloads down.
     */
    private Set<String> pendingDownloads;
    /**
     * Given to every map this service creates or adopts. A delete reported by the map becomes a
     * DELETED broadcast on success, or an ERROR broadcast on failure whose message is formatted
     * with the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener () {
        @Override
        public void onFileDeleted(String filename, String path, boolean success) {
            if (success) {
                broadcastDeleted(filename, path);
            } else {
                broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Field initializers run in textual order, so deleteListener must stay declared above this
     * line or the map would receive null. The status listener, declared below, is attached in
     * onCreate instead.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);
    /**
     * Every status change stamps lastModifiedTime, which makes the map count as unsaved. It then
     * broadcasts STATUS_CHANGE with the enum name and the key the map passed, and finally forwards
     * the change to the optional client listener.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void setStatus(String filename, CacheItem.CacheState status) {
            lastModifiedTime = System.currentTimeMillis();

            // Broadcast the event
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev381207.app648057.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev381207.app648057.extra.FILE", filename);
            localBroadcastManager.sendBroadcast(intent);

            // Let the client know as well (if it's listening)
            if (listener != null)
                listener.setStatus(filename, status);
        }
    };

    /**
     * Optional second recipient of status changes; while it is null only the STATUS_CHANGE
     * broadcast goes out.
     */
    private StatusListener listener;

    /**
     * With a running instance, saves through it directly. Otherwise starts the service with
     * SAVE_CACHE and ONLY_IF_CHANGED but no FILENAME, so onStartCommand falls back to
     * currentFilename and saves only when there are unsaved changes. A null context does nothing.
     */
    static void saveCache(Context context, AudioCacheService instance) {
        if (context == null)
            return;

        if (instance != null) {
            instance.saveIfChanged();
        } else {
            Intent saverIntent = new Intent("com.mivorio.dev381207.app648057.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);
            saverIntent.putExtra("com.mivorio.dev381207.app648057.extra.ONLY_IF_CHANGED", true);
            context.startService(saverIntent);
        }
    }

    /**
     * A null or empty filename is ignored. A null map unregisters the name rather than storing
     * null, which ConcurrentHashMap would reject.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0)
            return;

        // Create the map if need be
        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<>();
        if (cacheMaps == null)
            return;

        if (cacheMap != null)
            cacheMaps.put(filename, cacheMap);
        else
            cacheMaps.remove(filename);
    }

    /**
     * Saves the live map under currentFilename only when there are unsaved changes; startSaving
     * ignores an empty name, so nothing happens before a file is selected.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            long now = System.currentTimeMillis();
            startSaving(currentFilename, cacheMap);
        }
    }

    /**
     * Writes a notfound_ flag for the name into the private AudioCacheService preferences.
     * mergeFile reads the same flag and skips such names, so a file that was merged or found
     * missing is not requested for merging again. apply commits the write in the background.
     */
    private static void markFileNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0)
            return;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

    /**
     * Registers the map under filename before starting AudioCacheSaver, because the intent carries
     * only the name. An empty name, a null map or a save already running for this name returns at
     * once. savingFilename is set before the start, so a repeat request is refused immediately. On
     * Android O and newer, startForegroundService requires the started service to call
     * startForeground promptly.
     */
    private void startSaving(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0) {
            return;
        }

        // Is the file already being saved?
        if (cacheMap == null || filename.equals(savingFilename))
            return;

        // Create the saver intent
        Intent saverIntent = new Intent (this, AudioCacheSaver.class);

        // Add the filename to the cache maps
        AudioCacheService.putCacheMap(filename, cacheMap);

        // Add the intent extras
        saverIntent.putExtra("com.mivorio.dev381207.app648057.extra.FILENAME", filename);

        // Save the filename
        savingFilename = filename;

        // Start the intent!
        ContextCompat.startForegroundService(this, saverIntent);
    }

    /**
     * This reuses the map already registered under filename and reattaches this service's
     * listeners, because maps in the static registry outlive service instances. When no map is
     * registered, it registers the live map (with setUnmerged) or an empty one, and starts an
     * asynchronous load. With setUnmerged, the entries of the previous live map are carried into
     * the registered map so they are not lost.
     */
    private void switchCacheFile(String filename, boolean setUnmerged) {
        AudioCacheMap _cacheMap = AudioCacheService.getCacheMap(filename);
        if (_cacheMap == null) {
            // Without setUnmerged the live map is replaced by an empty one, so its entries survive
            // only if they were registered elsewhere first, as selectFile does under the old name.
            if (!setUnmerged || cacheMap == null)
                cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusListener;
            AudioCacheService.putCacheMap(filename, cacheMap);
            // The map is registered before the load starts. When LOADED arrives for the current
            // name, the handler calls back here with setUnmerged, finds a registered map and takes
            // the branch below.
            loadFile(filename);
        } else {
            _cacheMap.deleteListener = deleteListener;
            _cacheMap.statusListener = statusListener;
            // Nothing is merged when the registered map is the live object itself.
            if (setUnmerged && cacheMap != null && _cacheMap != cacheMap)
                _cacheMap.merge(cacheMap);
            cacheMap = _cacheMap;
        }
        // Set in both branches after the map is chosen, so download intents built afterwards carry
        // the new name.
        currentFilename = filename;
    }

    /**
     * Strictly greater: both fields start at 0, so a fresh service has no unsaved changes, and a
     * change stamped in the same millisecond as a save confirmation counts as saved.
     */
    private boolean hasUnsavedChanges() {
        return lastModifiedTime > lastSavedTime;
    }

    /**
     * Built once and reused, so a progress update changes only the text and bar of the same
     * notification. The channel id must match the one created in onCreate, and setOnlyAlertOnce
     * keeps repeated updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The platform caches the returned binder per intent, and because onUnbind returns true, a
        // later bind after all clients have left goes through onRebind.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // The broadcast manager is obtained first because every receiver registration below
        // depends on it.
        super.onCreate();

        // Create the local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only on Android O and newer; this low-importance, silent
        // channel, hidden on the lock screen, is the "audio_cache" channel that
        // getNotificationBuilder posts to.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // If there isn't a cache map, create one
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        cacheMap.statusListener = statusListener;

        // Create a file downloader receiver
        if (downloaderReceiver == null)
        {
            // Each receiver is created only when its field is null and registered for its set of
            // actions; onDestroy unregisters each one and nulls the field. This one takes the
            // FileDownloader's downloading, progress, complete, cancelled and error events.
            IntentFilter intentFilter = new IntentFilter(FileDownloaderReceiver.ACTION_DOWNLOAD_COMPLETE);
            intentFilter.addAction(FileDownloaderReceiver.ACTION_DOWNLOADING);
            intentFilter.addAction(FileDownloaderReceiver.ACTION_DOWNLOAD_PROGRESS);
            intentFilter.addAction(FileDownloaderReceiver.ACTION_DOWNLOAD_CANCELLED);
            intentFilter.addAction(FileDownloaderReceiver.ACTION_DOWNLOAD_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        // An audio cache saver receiver
        if (saverReceiver == null)
        {
            // Saver results: saved, cancelled or error. savingFilename is reset so that no save
            // counts as in flight at start.
            IntentFilter intentFilter = new IntentFilter(AudioCacheSaverReceiver.ACTION_SAVED);
            intentFilter.addAction(AudioCacheSaverReceiver.ACTION_CANCELLED);
            intentFilter.addAction(AudioCacheSaverReceiver.ACTION_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            // Loader results, including file-not-found; loadingFilename is reset so that no load
            // counts as in flight.
            IntentFilter intentFilter = new IntentFilter(AudioCacheLoaderReceiver.ACTION_LOADED);
            intentFilter.addAction(AudioCacheLoaderReceiver.ACTION_FILE_NOT_FOUND);
            intentFilter.addAction(AudioCacheLoaderReceiver.ACTION_CANCELLED);
            intentFilter.addAction(AudioCacheLoaderReceiver.ACTION_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFilename = "";
            }
        }

        // An audio cache updater receiver
        if (updaterReceiver == null)
        {
            // Results from AudioCacheUpdater, which records completed downloads for cache files
            // other than the live one.
            IntentFilter intentFilter = new IntentFilter(AudioCacheUpdaterReceiver.ACTION_SAVED);
            intentFilter.addAction(AudioCacheUpdaterReceiver.ACTION_CANCELLED);
            intentFilter.addAction(AudioCacheUpdaterReceiver.ACTION_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Remove the file downloader receiver
        if (downloaderReceiver != null) {
            // Receivers are unregistered first, so results arriving afterwards are not handled by
            // this instance. Clearing savingFilename here also means the saveIfChanged call below
            // cannot be refused because of a save this instance started earlier.
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        // Remove the audio cache saver receiver
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        // Remove the audio cache loader receiver
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        // Remove the audio cache updater receiver
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save any changes
        saveIfChanged();

        // Clear connections
        if (cacheMap != null) {
            // A registered map can stay in the static registry after this instance is gone, so its
            // listeners are removed to stop it calling into a destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent's action. START_NOT_STICKY means the system does not restart
        // the service after killing it unless start intents are still pending.
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev381207.app648057.AudioCache.action.START")) {
        } else if (action.equals("com.mivorio.dev381207.app648057.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILENAME");
            // An empty FILENAME falls back to currentFilename. Without ONLY_IF_CHANGED the save is
            // requested regardless of changes; with it, as saveCache sends, only when
            // lastModifiedTime > lastSavedTime. When both names are empty, startSaving returns.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;

            // Check if only if changed
            if (!intent.getBooleanExtra("com.mivorio.dev381207.app648057.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveFile(filename);
            }
        } else if (action.equals("com.mivorio.dev381207.app648057.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            // Same fallback as for saving; loadFile ignores an empty name or one already loading.
            loadFile(filename);
        } else if (action.equals("com.mivorio.dev381207.app648057.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.mivorio.dev381207.app648057.AudioCache.action.DOWNLOAD")) {
            String fromUri      = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
            boolean overwrite   = intent.getBooleanExtra("com.mivorio.dev381207.app648057.extra.OVERWRITE", false);
            boolean autoplay    = intent.getBooleanExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY_INTENT");
            // Missing OVERWRITE and AUTOPLAY extras default to false, and a missing autoplay
            // intent is null. startDownload returns false for a missing URI.
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.mivorio.dev381207.app648057.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
            // FROM_URI names the cache entry, so DELETE removes the cached download for that
            // source URI.
            deleteCachedFile(fromUri);
        }

        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the platform to call onRebind for binds that follow a full unbind.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Null for an empty name, or before any map has been registered.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename == null || filename.length() <= 0 || cacheMaps == null)
            return null;
        return cacheMaps.get(filename);
    }

    private void saveFile(String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * ArraySet ignores duplicates, so a URI added by startDownload and again by the DOWNLOADING
     * event is stored once, and one removal clears it.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
    }

    @Override
    public int getDownloadProgress(String fromUri) {
        // -1 when there is no live map.
        if (cacheMap != null)
            return cacheMap.getProgress(fromUri);
        return -1;
    }

    /**
     * Generic error with an empty FILE and no message. It is used for a failed save, a missing or
     * failed load, and a downloader error that has no message.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev381207.app648057.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Same ERROR action, carrying a message and the key under FILE.
     */
    void broadcastErrorMessage(String filename, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev381207.app648057.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.mivorio.dev381207.app648057.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * These three setters write into the live map and do nothing when it is null.
     */
    public void setProgress2(String fromUri, int progress2) {
        if (cacheMap != null)
            cacheMap.setProgress2(fromUri, progress2);
    }

    public void setProgressAndStatus(String fromUri, int progress2, CacheItem.CacheState status) {
        if (cacheMap != null)
            cacheMap.setProgressAndStatus(fromUri, progress2, status);
    }

    public void setStatus(String fromUri, CacheItem.CacheState status) {
        if (cacheMap != null)
            cacheMap.setStatus(fromUri, status);
    }

    /**
     * Sent for each completed download handled by the live map or by the updater receiver, with
     * the source URI and the saved path.
     */
    void broadcastDownloaded(String fromUri, String toPath) {
        // Inform interested parties that we downloaded a new file
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.mivorio.dev381207.app648057.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * No overwrite and no autoplay intent, so a cached entry whose file still exists is reported
     * as already in cache instead of downloaded again.
     */
    public boolean download(String fromUri, boolean autoplay) {
        return startDownload(fromUri, false, autoplay, null);
    }

    /**
     * Returns true when the URI is already pending, when a cached copy is still on disk, or when
     * the download is started. Returns false for an empty URI, a null map, or when
     * StorageUtils.isDownloadAllowed refuses. A pending URI returns true without touching the map
     * or the count, so repeated requests start one download. Before starting, the entry is marked
     * QUEUED, which cancelDownload accepts, and a new path is generated and stored in the map.
     * TO_PATH is read back from the map, so the downloader writes where the map points.
     */
    public boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // If the file is already pending skip it
        if (isPending(fromUri))
            return true;

        // Download only when changed or not cached
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // An entry marked cached whose file has gone falls through to a fresh download, even
            // without overwrite.
            if (!overwrite && cacheMap.isCached(fromUri)) {
                // Fix the cache status
                String filePath = cacheMap.getFilePath(fromUri);
                File file = new File(filePath);
                if (file.exists()) {
                    // The status is reset to READY because a copy is on disk, and ALREADY_IN_CACHE
                    // gives listeners the URI and the existing path.
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);

                    Intent localIntent = new Intent();
                    localIntent.setAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.ALREADY_IN_CACHE");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", fromUri);
                    localIntent.putExtra("com.mivorio.dev381207.app648057.extra.TO_PATH", filePath);
                    localBroadcastManager.sendBroadcast(localIntent);

                    return true;
                }
            }

            // If everything checks out, queue it
            if (StorageUtils.isDownloadAllowed()) {
                // Mark the cache item as queued
                cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);

                // Make sure the directory exists
                File cacheDir = new File(cacheMap.getCacheDirectory());
                // Creating the directory lets the downloader write into it; mkdirs returning false
                // also covers a directory that already exists.
                cacheDir.mkdirs();

                // get the generated filename
                String path = cacheMap.generateFilePath(fromUri);

                // Update the cache map with the new path
                cacheMap.setFilePath(fromUri, path);

                // Create the intent for the FileDownloader
                Intent downloaderIntent = new Intent(this, FileDownloader.class);

                // Add the FROM_URI to download
                downloaderIntent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", fromUri);

                // The path to store the file
                downloaderIntent.putExtra("com.mivorio.dev381207.app648057.extra.TO_PATH", cacheMap.getFilePath(fromUri));

                // Add an accept header to only allow audio
                downloaderIntent.putExtra("com.mivorio.dev381207.app648057.extra.ACCEPT_HEADER", "audio/*");
                downloaderIntent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", autoplay);
                // Tags the download with the file that is live now. If another file is selected
                // before the download ends, the downloader receiver sees a different stamp and
                // hands the completed result to AudioCacheUpdater for this file.
                downloaderIntent.putExtra("com.mivorio.dev381207.app648057.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloaderIntent.putExtra("com.mivorio.dev381207.app648057.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null)
                    downloaderIntent.putExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY_INTENT", autoplayIntent);

                // Add whether or not to overwrite existing files
                downloaderIntent.putExtra("com.mivorio.dev381207.app648057.extra.OVERWRITE", overwrite);

                // Only allow audio files to be downloaded
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                downloaderIntent.putStringArrayListExtra("com.mivorio.dev381207.app648057.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                // Show the new notification for this download
                Notification notification = getNotificationBuilder().setContentText("").build();
                // Each queued download adds one, and startForeground uses the same notification id
                // that progress updates later reissue. Example: three queued downloads give a
                // count of 3, and the service leaves the foreground only after the third ending
                // event.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);
                // Start the download
                startService(downloaderIntent);
                // Recorded as pending once started, so isPending now reports it and its later
                // ending event counts activeDownloads down.
                addPendingDownload(fromUri);

                return true;
            }
        }
        return false;
    }

    /**
     * True only for a non-null URI in a non-null pending set.
     */
    boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    @Override
    public CacheItem.CacheState getStatus(String fromUri) {
        if (cacheMap != null)
            return cacheMap.getStatus(fromUri);
        return CacheItem.CacheState.NONE;
    }

    /**
     * Only QUEUED or DOWNLOADING entries are sent a CANCEL. The status, pending set and count are
     * cleaned up when the downloader's CANCELLED broadcast arrives.
     */
    public void cancelDownload(String fromUri) {
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0)
            return;

        CacheItem.CacheState status = cacheMap.getStatus(fromUri);
        if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
            Intent downloaderIntent = new Intent("com.mivorio.dev381207.app648057.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            downloaderIntent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", fromUri);
            downloaderIntent.putExtra("com.mivorio.dev381207.app648057.extra.TIMESTAMP", System.currentTimeMillis());
            downloaderIntent.putExtra("com.mivorio.dev381207.app648057.extra.AUDIO_CACHE_FILENAME", currentFilename);
            startService(downloaderIntent);
        }
    }


    /**
     * Returns false when there is no map, the key is empty, StorageUtils.isDownloadAllowed refuses
     * or the entry is not cached; otherwise returns true. An existing file is deleted in the
     * background, and a failure is reported later only by broadcast. A cached entry whose file is
     * already gone is marked uncached and READY with no DELETED broadcast. An empty path leaves
     * the entry unchanged.
     */
    public boolean deleteCachedFile(String filename) {
        if (cacheMap == null || filename == null || filename.length() <= 0 || !StorageUtils.isDownloadAllowed() || !cacheMap.isCached(filename))
            return false;

        String path = cacheMap.getFilePath(filename);
        if (path != null && path.length() > 0) {
            // Does the file exist?
            File file = new File(path);
            if (file.exists()) {
                // The callback reads the cacheMap field when it runs, so it updates whichever map
                // is live at that moment. On success the entry becomes uncached and READY before
                // DELETED is sent.
                new FileDeleter(new FileDeleter.DeleteCallback() {
                    @Override
                    public void onDeleted(boolean success) {
                        if (success) {
                            // Update the cache
                            cacheMap.setCached(filename, false);
                            cacheMap.setStatus(filename, CacheItem.CacheState.READY);
                            broadcastDeleted(filename, path);
                        } else {
                            broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                }).execute(path);
            } else {
                // Update the cache
                cacheMap.setCached(filename, false);
                cacheMap.setStatus(filename, CacheItem.CacheState.READY);
            }
        }
        return true;
    }

    /**
     * For this service a file is a cache entry: the screens pass the source URI, as the DELETE
     * action does, so this deletes the cached download rather than an app-private file.
     */
    @Override
    public boolean deleteFile(String filename) {
        return deleteCachedFile(filename);
    }

    /**
     * Used for both save and load cancellation; the name goes under FILENAME.
     */
    void broadcastCancelled(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.CANCELLED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev381207.app648057.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Sent after a load of the live file and after a successful merge, carrying the loaded file's
     * name.
     */
    void broadcastLoaded(String filename) {
        // Inform the UI the file has been loaded
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("com.mivorio.dev381207.app648057.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(loadedIntent);
    }

    /**
     * The entry key goes under FROM_URI, matching the downloading and downloaded broadcasts.
     */
    void broadcastDeleted(String filename, String path) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.DELETED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", filename);
        localIntent.putExtra("com.mivorio.dev381207.app648057.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    public CacheItem getCacheItem(String fromUri) {
        if (cacheMap != null)
            return cacheMap.getCacheItem(fromUri);
        return CacheItem.empty();
    }

    public boolean isInMap(String fromUri) {
        if (cacheMap != null)
            return cacheMap.isInMap(fromUri);
        return false;
    }

    public boolean isCached(String fromUri) {
        if (cacheMap != null)
            return cacheMap.isCached(fromUri);
        return false;
    }

    public String getFilePath(String fromUri) {
        if (cacheMap != null)
            return cacheMap.getFilePath(fromUri);
        return "";
    }

    public void setCached(String fromUri, boolean cached) {
        if (cacheMap != null) {
            cacheMap.setCached(fromUri, cached);
        }
    }

    /**
     * Skips an empty name or the one already loading. loadingFilename is set before the loader
     * starts so the loader receiver can match the result. A matching queued name is cleared
     * because its load is now running.
     */
    void loadFile(String filename) {
        if (filename == null || filename.length() <= 0 || filename.equals(loadingFilename))
            return;

        Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra("com.mivorio.dev381207.app648057.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(loaderIntent);

        // Was this file queued?
        if (filename.equals(queuedFilename))
            queuedFilename = "";
    }

    /**
     * Selecting the live name does nothing. When a file is already live, its map is registered and
     * saved under the old name before switchCacheFile replaces it. With no file yet, the entries
     * gathered so far are carried into the new file. Example: live "a", select "b": the map is
     * registered as "a", a save of "a" starts, then "b" is taken from the registry or created
     * empty and loaded.
     */
    public void selectFile(String filename) {
        if (filename.length() <= 0)
            return;

        // Has the map already been created?
        if (cacheMap != null) {
            if (filename.equals(currentFilename))
                return;

            // Save the current files if loaded
            if (currentFilename != null && currentFilename.length() > 0) {
                // Update the cache map
                putCacheMap(currentFilename, cacheMap);

                // Save the current map
                saveFile(currentFilename);
            } else {
                // No file loaded yet -- keep the current entries in the new file
                switchCacheFile(filename, true);
                return;
            }
        }

        // Switch to the files
        switchCacheFile(filename, false);
    }

    /**
     * Skips a name flagged notfound_ or equal to the live file; otherwise asks AudioCacheLoader to
     * load it with MERGE_AND_DELETE. The loader receiver performs the merge.
     */
    public void mergeFile(String filename) {
        if (filename.length() <= 0)
            return;

        // Check if the file is marked as not found
        boolean notFound = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
        }

        if (!notFound && !filename.equals(currentFilename)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.mivorio.dev381207.app648057.extra.FILENAME", filename);
            loaderIntent.putExtra("com.mivorio.dev381207.app648057.extra.MERGE_AND_DELETE", true);
            startService(loaderIntent);
        }
    }

    /**
     * Reacts only to results for savingFilename, so results for any other name are ignored. All
     * three outcomes clear savingFilename and then load the queued file, if any, so a queued load
     * waits until the save ends, whichever way it ends.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        static final String ACTION_SAVED = "com.mivorio.dev381207.app648057.AudioCacheSaver.broadcast.SAVED";
        static final String ACTION_CANCELLED = "com.mivorio.dev381207.app648057.AudioCacheSaver.broadcast.CANCELLED";
        static final String ACTION_ERROR = "com.mivorio.dev381207.app648057.AudioCacheSaver.broadcast.ERROR";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_SAVED.equals(action)) {
                // Get the filename
                String filename = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILENAME");
                // lastSavedTime takes the confirmation time rather than the save's start time, so
                // hasUnsavedChanges turns false for every change stamped before this moment.
                if (filename != null && filename.equals(savingFilename)) {
                    // Save the date/time
                    lastSavedTime = System.currentTimeMillis();

                    // Broadcast the event
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.mivorio.dev381207.app648057.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);

                    // No longer saving this file
                    savingFilename = "";

                    // Was the file previously queued for load?
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        // loadFile clears a matching queuedFilename itself; this reset also covers
                        // the case where loadFile skips because that name is already loading.
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if (ACTION_CANCELLED.equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Inform listeners the save was cancelled
                    broadcastCancelled(filename);

                    // No longer saving this file
                    savingFilename = "";

                    // Was the file previously queued for load?
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if (ACTION_ERROR.equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILENAME");
                // Unlike the cancelled case, the error broadcast carries no filename.
                if (filename != null && filename.equals(savingFilename)) {
                    // Inform listeners the save failed
                    broadcastError();

                    // No longer saving this file
                    savingFilename = "";

                    // Was the file previously queued for load?
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results, keyed by KEY (the source URI) with PATH, for downloads
     * whose stamp did not match the live file. A saved result runs autoplay and broadcasts
     * DOWNLOADED whether or not the URI is pending. Each outcome for a pending URI removes it and
     * counts activeDownloads down.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        static final String ACTION_SAVED = "com.mivorio.dev381207.app648057.AudioCacheUpdater.broadcast.SAVED";
        static final String ACTION_CANCELLED = "com.mivorio.dev381207.app648057.AudioCacheUpdater.broadcast.CANCELLED";
        static final String ACTION_ERROR = "com.mivorio.dev381207.app648057.AudioCacheUpdater.broadcast.ERROR";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_SAVED.equals(action)) {
                // Get the filename
                String fromUri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.PATH");

                    // Was this flagged for auto-play?
                    if (intent.getBooleanExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", false)) {
                        // Send the intent to the application
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                // A cancelled PendingIntent throws CanceledException, which is
                                // caught so the bookkeeping below still runs.
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }

                    // IS this download pending?
                    if (isPending(fromUri)) {
                        // Remove from pending downloads
                        if (pendingDownloads != null) {
                            // A URI the downloader receiver already removed fails the pending
                            // check, so one completion is not counted down twice.
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        // Broadcast the event
                        broadcastDownloaded(fromUri, path);

                        // Remove from active downloads
                        activeDownloads--;
                        // Clamped at 0; then the live map is saved if it changed, and the
                        // foreground notification is removed.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, path);
                    }
                }
            } else if (ACTION_CANCELLED.equals(action)) {
                // Get the filename
                String fromUri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    // IS this download pending?
                    if (isPending(fromUri)) {
                        // Remove from pending downloads
                        if (pendingDownloads != null) {
                            // Same cleanup as a saved result, without autoplay or a DOWNLOADED
                            // broadcast.
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        // Remove from active downloads
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if (ACTION_ERROR.equals(action)) {
                // Get the filename
                String fromUri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    // IS this download pending?
                    if (isPending(fromUri)) {
                        // Remove from pending downloads
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        // Remove from active downloads
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. A plain load is applied only to the live file, while a
     * load flagged MERGE_AND_DELETE folds another file into the live one. Not-found, cancelled and
     * error results end the tracked load with a broadcast.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        static final String ACTION_LOADED = "com.mivorio.dev381207.app648057.AudioCacheLoader.broadcast.LOADED";
        static final String ACTION_CANCELLED = "com.mivorio.dev381207.app648057.AudioCacheLoader.broadcast.CANCELLED";
        static final String ACTION_FILE_NOT_FOUND = "com.mivorio.dev381207.app648057.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        static final String ACTION_ERROR = "com.mivorio.dev381207.app648057.AudioCacheLoader.broadcast.ERROR";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_LOADED.equals(action)) {
                // Get the filename
                String filename = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // File loaded = should we switch to it or merge it?
                    if (intent.getBooleanExtra("com.mivorio.dev381207.app648057.extra.MERGE_AND_DELETE", false)) {
                        // Switch to the merged file
                        boolean merged = false;
                        // Example: live "a", mergeFile("b"). If a map is registered under "b", it
                        // becomes the live map, gets the listeners, absorbs the old live entries
                        // and is registered as "a". The file "b" is then deleted, flagged
                        // notfound_ and dropped from the registry. With no map under "b", nothing
                        // merges and no LOADED is sent.
                        if (!filename.equals(currentFilename)) {
                            // Does the cache map already exist for the merged file?
                            AudioCacheMap mergedCacheMap = AudioCacheService.getCacheMap(filename);

                            // If so, merge and switch to it
                            if (mergedCacheMap != null) {
                                // Switch to the merged cache map
                                AudioCacheMap oldCacheMap = cacheMap;
                                cacheMap = mergedCacheMap;

                                // Merge it
                                if (cacheMap != null) {

                                    // Add the listeners
                                    cacheMap.deleteListener = deleteListener;
                                    cacheMap.statusListener = statusListener;

                                    // Merge it
                                    if (oldCacheMap != cacheMap && oldCacheMap != null)
                                        cacheMap.merge(oldCacheMap);

                                    // Add it!
                                    AudioCacheService.putCacheMap(currentFilename, cacheMap);
                                }

                                // Delete the file
                                File file = getFileStreamPath(filename);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the deleter's result is not acted on.
                                final String filePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean success) {
                                        }
                                    }).execute(filePath);
                                }

                                // Mark the file as not found
                                markFileNotFound(AudioCacheService.this, filename);

                                // Remove the cache map for the file
                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }

                                // Mark as merged
                                merged = true;
                            }
                        }

                        // Send the loaded notification for the file
                        if (merged) {
                            // Stamping lastModifiedTime makes the merged map unsaved, so the next
                            // saveIfChanged writes it under the live name.
                            lastModifiedTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // Loads of a file that is no longer current are ignored here.
                        // switchCacheFile with setUnmerged keeps entries added while the load ran,
                        // and the modified stamp below makes the result count as unsaved.
                        switchCacheFile(filename, true);

                        // Was the file previously queued for load?
                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }

                        // Inform the UI the file has been loaded
                        lastModifiedTime = System.currentTimeMillis();
                        broadcastLoaded(filename);

                        // No longer loading this file
                        loadingFilename = "";
                    }
                }
            } else if (ACTION_FILE_NOT_FOUND.equals(action)) {
                // Get the filename
                String filename = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILENAME");

                // Is this a merge request?
                if (intent.getBooleanExtra("com.mivorio.dev381207.app648057.extra.MERGE_AND_DELETE", false)) {
                    // The file was not found but still mark it as merged (to avoid checking again)
                    markFileNotFound(AudioCacheService.this, filename);
                } else {
                    // For a plain load, a missing file is reported only when it is the tracked
                    // load; a merge request is only flagged notfound_.
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if (ACTION_CANCELLED.equals(action)) {
                // Get the filename
                String filename = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILENAME");
                // Only the tracked load's cancellation is broadcast and cleared.
                if (filename != null && filename.equals(loadingFilename)) {
                    // Inform listeners the load was cancelled
                    broadcastCancelled(filename);

                    // No longer loading this file
                    loadingFilename = "";
                }
            } else if (ACTION_ERROR.equals(action)) {
                // Get the filename
                String filename = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FILENAME");

                // Not for merge only?
                if (!intent.getBooleanExtra("com.mivorio.dev381207.app648057.extra.MERGE_AND_DELETE", false)) {

                    // Errors on merge loads are ignored and set no notfound_ flag, so mergeFile
                    // will request that file again.
                    if (filename != null && filename.equals(loadingFilename)) {
                        // Inform listeners the load failed
                        broadcastError();

                        // No longer loading this file
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader events. An event belongs to the live map when its
     * AUDIO_CACHE_FILENAME stamp equals currentFilename or its URI is already an entry of the live
     * map. DOWNLOADING is tested on its own; the other four actions form one else-if chain.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        static final String ACTION_DOWNLOAD_COMPLETE    = "com.mivorio.dev381207.app648057.FileDownloader.broadcast.DOWNLOADED";
        static final String ACTION_DOWNLOADING          = "com.mivorio.dev381207.app648057.FileDownloader.broadcast.DOWNLOADING";
        static final String ACTION_DOWNLOAD_PROGRESS    = "com.mivorio.dev381207.app648057.FileDownloader.broadcast.PROGRESS";
        static final String ACTION_DOWNLOAD_CANCELLED   = "com.mivorio.dev381207.app648057.FileDownloader.broadcast.CANCELLED";
        static final String ACTION_DOWNLOAD_ERROR       = "com.mivorio.dev381207.app648057.FileDownloader.broadcast.ERROR";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Does the intent belong to this cache?
            String filename = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.AUDIO_CACHE_FILENAME");
            // A missing stamp counts as not current.
            boolean currentCacheItem = (filename != null && filename.equals(currentFilename));

            //---|| DOWNLOADING ||---------------------------------------------------------------------
            // The file downloader just informed us there is an active download
            //------------------------------------------------------------------------------------------
            if (ACTION_DOWNLOADING.equals(action)) {
                // Get the filename
                String fromUri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Marks the entry DOWNLOADING, records it as pending and broadcasts
                    // DOWNLOADING with the target path; activeDownloads is not changed here.
                    if (currentCacheItem || cacheMap.isInMap(fromUri)) {
                        // Downloading event
                        String path = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.TO_PATH");

                        // Update the cache
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);

                        // Mark the item as pending
                        addPendingDownload(fromUri);

                        //--|| LOCAL BROADCAST ||--------------------------------------------------
                        // Inform interested parties we're starting a new download
                        //----------------------------------------------------------------------
                        Intent localIntent = new Intent();
                        localIntent.setAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.DOWNLOADING");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", fromUri);
                        localIntent.putExtra("com.mivorio.dev381207.app648057.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(localIntent);
                    }
                }
            }

            //---|| CURRENT DOWNLOAD FINISHED ||---------------------------------------------------
            // The last download has just finished -- cleanup and notify if need be
            //------------------------------------------------------------------------------------------
            if (ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                // Get the filename
                String fromUri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
                // A completion can take both branches below: an entry of the live map stamped with
                // another file is updated here and is also sent to AudioCacheUpdater for its own
                // file.
                if (fromUri != null && fromUri.length() > 0) {

                    // Is this the current cache item or in the current cache map?
                    if (currentCacheItem || cacheMap.isInMap(fromUri)) {
                        // Get the downloaded path
                        String path = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.TO_PATH");

                        // Update the map
                        cacheMap.setCached(fromUri, true);
                        // cached is set before the status, so anything reacting to the DOWNLOADED
                        // status already finds the entry cached.
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        // Was this flagged for auto-play?
                        if (intent.getBooleanExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY", false)) {
                            // Send the intent to the application
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev381207.app648057.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }

                        // IS this download pending?
                        boolean stopService = currentCacheItem || isPending(fromUri);
                        // Events stamped with the live file are counted down even when they are
                        // not in the pending set; the clamp below keeps the count from going under
                        // 0. Example: count 0 becomes -1, is clamped to 0, and the save and
                        // stopForeground then run.
                        if (stopService) {
                            // Remove from pending downloads
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                        }

                        // Broadcast the event
                        broadcastDownloaded(fromUri, path);

                        // Remove from active downloads
                        if (stopService) {
                            activeDownloads--;
                            // The live map is saved before the foreground notification is removed.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // The download belongs to another cache file -- have the updater record it there
                    if (!currentCacheItem) {
                        // Get the downloaded path
                        String path = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.TO_PATH");

                        // Make sure we have a valid filename and fromUri
                        if (filename != null && !filename.isEmpty() &&
                            fromUri != null && !fromUri.isEmpty() &&
                            path != null && !path.isEmpty()) {

                            // Create a service intent for the audio cache updater
                            Intent updaterIntent = new Intent("com.mivorio.dev381207.app648057.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                            // Add the downloader's extras
                            if (intent != null)
                                updaterIntent.putExtras(intent.getExtras());
                            // All downloader extras, including AUTOPLAY and AUTOPLAY_INTENT, are
                            // copied first, then the cache filename, KEY and PATH are set. KEY,
                            // PATH and AUTOPLAY are the names AudioCacheUpdaterReceiver reads from
                            // the updater's result broadcast.
                            updaterIntent.putExtra("com.mivorio.dev381207.app648057.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.mivorio.dev381207.app648057.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.mivorio.dev381207.app648057.extra.PATH", path);

                            // On Android O and newer, startForegroundService requires
                            // AudioCacheUpdater to call startForeground promptly.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else

            //---|| DOWNLOAD PROGRESS ||---------------------------------------------------------------------
            // The file downloader just informed us of the progress of an active download
            //------------------------------------------------------------------------------------------
            if (ACTION_DOWNLOAD_PROGRESS.equals(action)) {
                // Get the filename
                String fromUri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Missing byte counts default to 0. The notification is reissued under the id
                    // used by startForeground, so the foreground notification is updated in place.
                    if (currentCacheItem || cacheMap.isInMap(fromUri)) {
                        // Get the number of bytes received
                        long bytesReceived = intent.getLongExtra("com.mivorio.dev381207.app648057.extra.PROGRESS_BYTES", 0);

                        // Get the total number of bytes
                        long totalBytes = intent.getLongExtra("com.mivorio.dev381207.app648057.extra.TOTAL_BYTES", 0);

                        // Get the filename
                        String path = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.TO_PATH");
                        // Keeps the part after the last '/', or failing that the last '\'.
                        // Example: "/cache/audio/track1.mp3" gives "track1.mp3"; a path with no
                        // separator is shown whole, and a null path shows "".
                        String filenameOnly = "";
                        if (path != null) {
                            int start = path.lastIndexOf('/');
                            if (start < 0)
                                start = path.lastIndexOf('\\');
                            filenameOnly = start >= 0 ? path.substring(start + 1) : path;
                        }

                        // Receiving notification
                        Notification downloadingNotification = getNotificationBuilder().setContentText(filenameOnly).setProgress((int) totalBytes, (int) bytesReceived, false).build();

                        // Issue notification
                        notificationManager.notify(R.id.audio_download_notification, downloadingNotification);
                    }
                }

            } else


            //---|| CURRENT DOWNLOAD CANCELLED ||---------------------------------------------------------------------
            // The current download was cancelled
            //------------------------------------------------------------------------------------------
            if (ACTION_DOWNLOAD_CANCELLED.equals(action)) {
                // Get the filename
                String fromUri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Marks the entry CANCELLED and runs the same pending and count cleanup as a
                    // completion, without a DOWNLOADED broadcast.
                    if (currentCacheItem || cacheMap.isInMap(fromUri)) {
                        // Update the cache
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);

                        boolean stopService = currentCacheItem || isPending(fromUri);
                        if (stopService) {
                            // Remove from pending downloads
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }

                            // Remove from active downloads
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else

            //---|| DOWNLOAD ERROR ||---------------------------------------------------------------------
            // An error occurred with the current download
            //------------------------------------------------------------------------------------------
            if (ACTION_DOWNLOAD_ERROR.equals(action)) {
                // Get the filename
                String fromUri = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentCacheItem || cacheMap.isInMap(fromUri)) {
                        // Update the cache
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);

                        // A non-empty message is sent with the URI under both FILE and FROM_URI;
                        // otherwise the generic error with an empty FILE is sent.
                        String errorMessage = intent.getStringExtra("com.mivorio.dev381207.app648057.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            // Broadcast the event
                            Intent intent2 = new Intent();
                            intent2.setAction("com.mivorio.dev381207.app648057.AudioCache.broadcast.ERROR");
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            intent2.putExtra("com.mivorio.dev381207.app648057.extra.ERROR_MESSAGE", errorMessage);
                            intent2.putExtra("com.mivorio.dev381207.app648057.extra.FILE", fromUri);
                            intent2.putExtra("com.mivorio.dev381207.app648057.extra.FROM_URI", fromUri);
                            localBroadcastManager.sendBroadcast(intent2);
                        } else {
                            broadcastError();
                        }

                        // Same pending and count cleanup as for a cancelled download.
                        boolean stopService = currentCacheItem || isPending(fromUri);
                        if (stopService) {
                            // Remove from pending downloads
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }

                            // Remove from active downloads
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
}
