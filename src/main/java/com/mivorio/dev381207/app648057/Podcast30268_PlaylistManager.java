/*
 * Runs playlist work on a background worker one queued intent at a time: loading a playlist file,
 * expanding the in-memory playlist with tracks from string-array resources, and saving it back.
 * Each step records its progress through setStatus, which keeps a volatile field and a
 * SharedPreferences copy in step, so the static helpers can query the state from other components.
 * Outcomes go out as local broadcasts, and the error broadcast carries that status. The resulting
 * playlist sits in a static field shared with callers, and AudioService is told of each loaded or
 * expanded playlist. Cancel requests are caught in onStartCommand, which flags the running loader
 * or builder while the worker is still busy.
 */
package com.mivorio.dev381207.app648057;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast30268_PlaylistManager extends IntentService {
    
    /**
     * Common start of the action and broadcast strings below, exposed by getActionPrefix so
     * receivers can recognise them; the extra keys use a different prefix.
     */
    private static final String ACTION_PREFIX =
            "com.mivorio.dev381207.app648057.Podcast30268.PlaylistManager.";
    /**
     * Name of the preferences file whose "STATUS" key holds the persisted PlaylistStatus name.
     */
    private static final String PREFS_NAME =
            "com.mivorio.dev381207.app648057.Podcast30268.PlaylistManager";

    private static final String EXTRA_FILENAME =
            "com.mivorio.dev381207.app648057.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev381207.app648057.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE =
            "com.mivorio.dev381207.app648057.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            "com.mivorio.dev381207.app648057.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE =
            "com.mivorio.dev381207.app648057.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev381207.app648057.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev381207.app648057.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev381207.app648057.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev381207.app648057.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String ACTION_LOAD =
            "com.mivorio.dev381207.app648057.Podcast30268.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.mivorio.dev381207.app648057.Podcast30268.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.mivorio.dev381207.app648057.Podcast30268.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.mivorio.dev381207.app648057.Podcast30268.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev381207.app648057.Podcast30268.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev381207.app648057.Podcast30268.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev381207.app648057.Podcast30268.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev381207.app648057.Podcast30268.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_ERROR =
            "com.mivorio.dev381207.app648057.Podcast30268.PlaylistManager.broadcast.ERROR";

    /**
     * Static, so it outlives each service instance and is shared with getCurrentPlaylist callers;
     * only successful load or expand results replace it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * In-memory mirror of the persisted status, read when building broadcasts and in onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread in onStartCommand and read on the worker thread in onHandleIntent,
     * hence volatile.
     */
    private volatile boolean cancelled = false;
    /**
     * Replaced on every load and every save, so onDestroy and onStartCommand act on whichever
     * loader ran last.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager broadcaster;

    public Podcast30268_PlaylistManager() {
        super("Podcast30268_PlaylistManager");
    }
    
    // Gets the "action" prefix for all of the intents used by this Service.
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    
    // Creates an Intent to load a playlist from a file.
    static Intent createLoadIntent(
            final Context context,
            final String fileName) {
        Intent intent = new Intent(
                ACTION_LOAD,
                null, context,
                Podcast30268_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 turns off the staleness check in loadPlaylist; an intent without this
        // extra gets the one-day default in onHandleIntent instead.
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }
    
    // Gets the current playlist, if the PlaylistManager has one in memory.
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    /**
     * Lets other components replace the shared playlist; a later load or expand overwrites it.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    // Returns true if the PlaylistManager is currently expanding a playlist.
    static boolean isExpanding(final ContextWrapper context) {
        // Goes through the persisted status, so the answer reflects the last setStatus call of any
        // instance.
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }
    
    // Returns true if the PlaylistManager is currently loading or expanding a playlist.
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    // Returns true if the PlaylistManager is currently expanding or saving a playlist.
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    // Reads the status of the PlaylistManager from shared preferences.
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf needs an exact PlaylistStatus constant name, which is what setStatus writes
            // via name().
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }
    
    // Loads a playlist from a file.  Returns the playlist if successful; otherwise returns null.
    private Playlist loadPlaylist(
            final String fileName,
            final long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load starts, so a slow load does not add its own duration to
                // the computed age.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;
                    // Example: with a max age of 86400000 and a timestamp 90000000 ms before now,
                    // age exceeds the limit and the result is STALE with a null return; a
                    // timestamp in the future gives a negative age and is also STALE.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // AudioService hears of the playlist here, before onHandleIntent stores it
                        // in currentPlaylist.
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException ex) {
                // A missing file gets its own status, separate from read errors, so receivers of
                // the not-loaded broadcast can tell the two apart.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    private void savePlaylist(final Playlist playlist, final String fileName) {
        boolean error = false;
        // Also covers the expand path, where a null file name can still set the save flag.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            error = true;
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader means onDestroy sees this saving loader, but it leaves it alone
            // while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return ;
            }
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, fileName);
                broadcaster.sendBroadcast(intent);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                error = true;
            }
        }
        // Status is set before broadcasting because broadcastError copies the current status into
        // the intent.
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }
    
    // Sets the status of the PlaylistManager and saves it to shared preferences.
    private void setStatus(final PlaylistStatus status) {
        // The field is updated first so broadcasts carry the new status even when preferences are
        // unavailable.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putString("STATUS", status.name());
        // commit writes synchronously, so readStatus in another component sees the new value as
        // soon as this returns.
        editor.commit();
    }
    
    private void broadcastError(final String fileName, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the field, so callers must call setStatus before this to report the right outcome.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Must exist before onHandleIntent runs, since every branch there may broadcast; onCreate
        // always precedes it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }    

    @Override
    public void onDestroy() {
        // A save in progress is not marked cancelled, so destroying the service does not cut it
        // short this way; the builder is cancelled regardless.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // Persisted before validation so isLoadingOrExpanding reports true for the whole
            // request.
            setStatus(PlaylistStatus.LOADING);
            final String path = intent.getStringExtra(EXTRA_FILENAME);
            // Default of 86400000 ms (one day) applies only when the sender omitted the extra;
            // createLoadIntent always sends 0.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
            if (path == null || "".equals(path)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(path, null);
                return;
            }
            Playlist playlist = loadPlaylist(path, maxAge);
            // Cancellation is checked before the result, so a cancelled request reports
            // CANCELLED_LOADING even if a playlist came back.
            if (cancelled || (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(path, null);
            }
            else if (playlist != null) {
                Intent intent2 = new Intent();
                intent2.setAction(BROADCAST_PLAYLIST_LOADED);
                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored only after the cancel check, so a cancelled load never replaces the
                // shared playlist.
                currentPlaylist = playlist;
                intent2.putExtra(EXTRA_FILENAME, path);
                intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcaster.sendBroadcast(intent2);
            }
            else {
                Intent intent2 = new Intent();
                intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries NOT_FOUND, STALE or ERROR_LOADING as set by loadPlaylist, or LOADING
                // when the loader failed or was cancelled without an exception.
                intent2.putExtra(EXTRA_STATUS, status.name());
                intent2.putExtra(EXTRA_FILENAME, path);
                broadcaster.sendBroadcast(intent2);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Copied to a local so a concurrent setCurrentPlaylist cannot swap the source during
            // expansion.
            final Playlist source = currentPlaylist;
            if (source != null) {
                String playlistId = source.id;
                // The four array ids come from the sender; each is passed straight to
                // getStringArray, so all four must name real string arrays.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String path = intent.getStringExtra(EXTRA_FILENAME);
                boolean save = false;
                // A null path still passes this test; savePlaylist then rejects it and reports
                // ERROR_SAVING.
                if (!"".equals(path) && intent.getBooleanExtra(EXTRA_SAVE, false)) {
                    save = true;
                }
                Playlist playlist = null;
                // A cancel that arrived before expansion began skips building entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                }
                else if (source != null) {
                    Resources res = getResources();
                    if (res != null) {
                        expander = new Playlist.PlaylistBuilder(
                                source.id, source.title);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            // The built playlist keeps the source's id, title and descriptive
                            // fields; only the tracks come from the resource arrays.
                            expander.description = source.description;
                            expander.imageUrl = source.imageUrl;
                            expander.author = source.author;
                            expander.link = source.link;
                            // Runs on the worker thread, so a cancel from onStartCommand can
                            // interrupt the builder mid-build.
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked before the result so a build interrupted by cancel is reported as
                // cancelled, not as expanded.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Receives the expanded playlist, before currentPlaylist is replaced with it.
                    AudioService.onPlaylistExpanded(playlist);
                    Intent intent2 = new Intent();
                    intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(intent2);
                    // Saving happens after the expanded broadcast, so receivers see EXPANDED first
                    // and SAVED or an error afterwards.
                    if (save) {
                        savePlaylist(playlist, path);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            // Set here as well as in savePlaylist, so the status is SAVING before the argument
            // checks run.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
        else if (ACTION_CANCEL.equals(action)) {
            // Handled in onStartCommand() to interrupt Service
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread while onHandleIntent may be busy, so this is
            // the only point where a cancel can reach work already in progress.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service triggers onDestroy, which cancels the loader and builder
                // again if they are still pending or running.
                stopSelf();
            }
        }
        // The superclass queues every intent for onHandleIntent, including cancel intents, which
        // that method ignores.
        return super.onStartCommand(intent, flags, startId);
    }
}
