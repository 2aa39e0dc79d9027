package com.mivorio.dev381207.app648057;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev381207.app648057.Playlist.PlaylistBuilder;
import com.mivorio.dev381207.app648057.Playlist.PlaylistLoader;
import com.mivorio.dev381207.app648057.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService subclass for loading and expanding playlists on a
 * background thread. This service can accept the following commands (as
 * Intents):
 * <ul>
 * <li>{@link #ACTION_LOAD}: Loads a playlist by filename and broadcasts an
 * {@link #BROADCAST_PLAYLIST_LOADED} message upon completion.
 * <li>{@link #ACTION_EXPAND}: Expands the current playlist and broadcasts an
 * {@link #BROADCAST_PLAYLIST_EXPANDED} message upon completion.
 * <li>{@link #ACTION_SAVE}: Saves a playlist to file and broadcasts an
 * {@link #BROADCAST_PLAYLIST_SAVED} message upon completion.
 * <li>{@link #ACTION_CANCEL}: Cancels any currently running load/expand
 * process.
 * </ul>
 */
public class Podcast30272_PlaylistManager extends IntentService {
    
    /**
     * loader and expander are volatile because onStartCommand and onDestroy run on the main
     * thread, while onHandleIntent runs on the worker thread. The main-thread methods read these
     * fields to cancel the work in progress.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistBuilder expander;
    private LocalBroadcastManager broadcaster;
        
    /**
     * Set only by ACTION_CANCEL and never cleared here, so it stays true for the rest of this
     * service instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the value persisted by setStatus. broadcastError and the NOT_LOADED broadcast send
     * it as EXTRA_STATUS, so setStatus must run before they do.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so the playlist outlives a service instance between commands. LOAD and EXPAND replace
     * it, EXPAND builds from it and SAVE writes it out.
     */
    private static Playlist currentPlaylist;

    /**
     * Creates a PlaylistManager IntentService instance.
     */
    public Podcast30272_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Podcast30272_PlaylistManager");
    }
    
    /**
     * Creates an Intent for loading a playlist, without any limit on the
     * playlist's age.
     * 
     * @param context The Context in which to use this Intent.
     * @param inputUrlString The filename of the playlist to load.
     * @return The Intent for this command.
     */
    static Intent createLoadIntent(Context context, String inputUrlString) {
        Intent intent = new Intent(ACTION_LOAD, 
                null, context, Podcast30272_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, inputUrlString);
        // Zero switches off the age check, which loadPlaylist applies only when maxAgeMillis > 0.
        // Without this extra, onHandleIntent would default to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a playlist from file into memory.
     * 
     * @param playlistUrlString The filename of the playlist.
     * @param maxAgeMillis The maximum allowed age, in milliseconds, of the
     *            playlist. If the playlist contents are any older than this,
     *            the playlist will not be loaded.
     * @return The loaded Playlist, or null if unable to load.
     */
    private Playlist loadPlaylist(String playlistUrlString, long maxAgeMillis) {
        PlaylistLoader loader = new PlaylistLoader();
        Playlist retval = null;
        
        this.loader = loader;
        if (loader != null) {
            try {
                // Taken before the load, so the age is measured from when loading started.
                long nowTimeMillis = System.currentTimeMillis();
                loader.load(this, playlistUrlString);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // With a one-day limit (86,400,000 ms), a playlist stamped 90,000,000 ms
                    // before now is STALE. A negative age, meaning a timestamp in the future, also
                    // counts as stale.
                    long playlistAgeMillis = nowTimeMillis - loader.timestamp;
                    if (maxAgeMillis > 0 && (playlistAgeMillis < 0 ||
                                playlistAgeMillis > maxAgeMillis)) {
                        // Returns without building the playlist, and the caller then broadcasts
                        // NOT_LOADED with status STALE.
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    } else {
                        retval = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sends the LOADED broadcast.
                        AudioService.onPlaylistLoaded(retval);
                    }
                }
            } catch (FileNotFoundException fe) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // or NOT_FOUND would never be reported.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ie) {
                ie.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return retval;
    }

    /**
     * Gets the status of the given context's PlaylistManager from its
     * SharedPreferences.
     * 
     * @param context The context for which the playlist status will be
     *            retrieved.
     * @return The stored status, or UNKNOWN if none is stored.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus retval = PlaylistStatus.UNKNOWN;
        
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_KEY, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PLAYLIST_MANAGER_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
            // constant name.
            retval = PlaylistStatus.valueOf(prefs.getString(
                    PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
                            
        return retval;
    }
    
    public static String getPrefix() {
        return PLAYLIST_MANAGER_KEY + ".";
    }
        
    static void setCurrentPlaylist(Playlist playlist) {
        Podcast30272_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Saves the given playlist to file via the PlaylistLoader.
     * 
     * @param playlist The playlist.
     * @param filename The filename in which to save the playlist.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Rejected before SAVING is set. When filename is null, the error broadcast carries no
        // filename extra.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        
        setStatus(PlaylistStatus.SAVING);
                
        // Save the expanded playlist
        loader = new PlaylistLoader(playlist);
        
        if (loader == null) {
            // If no loader, can't save
            return;
        } else {
            try {
                loader.save(this, filename);
                // SAVED is persisted before the broadcast, so receivers that query getStatus see
                // it.
                setStatus(PlaylistStatus.SAVED);
                // Broadcast playlist stored event
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcastIntent);                
            } catch (IOException ie) {
                ie.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates both the field and the persisted copy. commit() writes synchronously, so getStatus
     * sees the new state as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_KEY, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MANAGER_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * These read the persisted status, so callers need only a ContextWrapper, not a running
     * service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || 
               status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts here because an expand can end by calling savePlaylist.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING ||
               status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this. IntentService calls onCreate before any command is
        // handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The loader is left alone while SAVING so a save can finish. The expander is cancelled in
     * every state.
     */
    @Override
    public void onDestroy() {
        // Make sure loading/expanding is cancelled
        if (status != PlaylistStatus.SAVING) {
            // Let saving finish
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        
        super.onDestroy();
    }

    /**
     * Handles playlist load, expand, and save commands. Normally called from
     * background thread by Android system, not called directly.
     * 
     * @param intent The intent describing the task to be performed.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted first so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                String inputUrlString = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 24 * 60 * 60 * 1000 = 86,400,000 ms when the extra is absent.
                // createLoadIntent passes 0 instead.
                long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (inputUrlString == null || "".equals(inputUrlString)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(inputUrlString, null);
                } else {
                    Playlist newPlaylist = loadPlaylist(inputUrlString, maxAgeMillis);
                    // Checked after the load returns, and cancellation wins over a result, so a
                    // playlist loaded before the cancel is not made current.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(inputUrlString, null);
                    } else if (newPlaylist != null) {
                        if (newPlaylist != null) {
                            // Broadcast playlist loaded event
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before sending so receivers that call getCurrentPlaylist get the
                            // new playlist.
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, inputUrlString);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Must not have been able to load it
                        // Broadcast playlist not loaded event
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here status is whatever loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, inputUrlString);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist builtPlaylist = null;
                
                // Get a reference to the current playlist
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    // Nothing to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Kept so the cancel and error broadcasts below can name the playlist.
                String playlistId = playlist.id;
                
                // Get the other parameters from command
                int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String expandedPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);                
                // A null filename passes this test. savePlaylist then rejects it with
                // ERROR_SAVING.
                boolean savePlaylist = !"".equals(expandedPlaylistFilename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                
                // Catches a cancel that arrived before this command started.
                if (cancelled) {
                    // Cancelled before we even started
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                } else if (playlist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // Instantiate a new playlist builder
                        expander = new PlaylistBuilder(playlist.id, playlist.title);
                        // Expand the playlist
                        if (expander != null) {
                            // Get the resources and build the playlist
                            String[] filesArray = res.getStringArray(filesId);
                            String[] titlesArray = res.getStringArray(titlesId);
                            String[] descriptionsArray = res.getStringArray(descriptionsId);
                            String[] trackTypesArray = res.getStringArray(trackTypesId);
                            expander.author = playlist.author;
                            expander.description = playlist.description;
                            expander.imageUrl = playlist.imageUrl;
                            expander.link = playlist.link;
                            builtPlaylist = expander.addTracks(filesArray,
                                                       titlesArray,
                                                       descriptionsArray,
                                                       trackTypesArray).build();
                        }
                    }
                }
                // Checked after building because a cancel from the main thread can land during
                // addTracks or build.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                
                // Store the loaded, expanded playlist for easy access
                // (if not cancelled, then we have a playlist at this point)
                if (builtPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Update AudioService
                    AudioService.onPlaylistExpanded(builtPlaylist);
                    // Broadcast playlist expanded event
                    if (builtPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the current one before the broadcast.
                        currentPlaylist = builtPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, builtPlaylist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    // Save if requested
                    if (savePlaylist) {
                        // Saving runs after the EXPANDED broadcast, so status moves EXPANDED, then
                        // SAVING, then SAVED or ERROR_SAVING.
                        savePlaylist(builtPlaylist, expandedPlaylistFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING for a null playlist or empty
                // filename.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Currently handled in onStartCommand
            }
        }
    }

    /**
     * This runs on the main thread before the intent is queued, so a cancel takes effect at once
     * instead of waiting behind the running command. stopSelf leads to onDestroy, which cancels
     * anything still pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handle the ACTION_CANCEL intent here
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // super queues every intent, CANCEL included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Both extras are optional. EXTRA_STATUS is always the current status field.
     */
    private void broadcastError(String inputUrlString, String loaderPlaylistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (inputUrlString != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, inputUrlString);
        }
        if (loaderPlaylistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loaderPlaylistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }
    
    // String keys for identifying desired intent action
    private static final String ACTION_KEY =
            "com.mivorio.dev381207.app648057.Podcast30272.PlaylistManager.action.";
    private static final String ACTION_CANCEL = ACTION_KEY + "CANCEL";
    private static final String ACTION_EXPAND = ACTION_KEY + "EXPAND";
    private static final String ACTION_LOAD = ACTION_KEY + "LOAD";
    private static final String ACTION_SAVE = ACTION_KEY + "SAVE";

    // String keys for intent extras
    private static final String EXTRA_KEY =
            "com.mivorio.dev381207.app648057.PlaylistManager.extra.";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_KEY + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = EXTRA_KEY + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_KEY + "FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_KEY + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_KEY + "PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_KEY + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_KEY + "STATUS";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_KEY + "TITLES_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_KEY
            + "TRACK_TYPES_RES_ID";

    // String keys for status broadcast actions
    private static final String BROADCAST_KEY =
            "com.mivorio.dev381207.app648057.Podcast30272.PlaylistManager.broadcast.";
    private static final String BROADCAST_ERROR = BROADCAST_KEY + "ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_KEY + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_KEY + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_KEY + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_KEY + "PLAYLIST_SAVED";

    private static final String PLAYLIST_MANAGER_KEY =
            "com.mivorio.dev381207.app648057.Podcast30272.PlaylistManager";    
    /**
     * The preference key under which setStatus stores the enum name.
     */
    private static final String PLAYLIST_MANAGER_STATUS = "STATUS";
}
