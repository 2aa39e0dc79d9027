/*
 * Runs playlist load, expand and save requests on a background worker thread and reports each
 * outcome through local broadcasts. The intent's action picks a branch of onHandleIntent. Loading
 * reads a stored playlist and checks its age. Expanding rebuilds the shared current playlist with
 * tracks taken from string-array resources and can then save it, and saving writes the current
 * playlist to a file. Each step records a PlaylistStatus in a field and in private shared
 * preferences, so static helpers such as isLoading can query progress from any context. A cancel
 * intent is acted on in onStartCommand, which flags and cancels the running loader or builder.
 */
package com.mivorio.dev381207.app648057;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

public class Podcast30270_PlaylistManager extends IntentService {
    /**
     * All action and broadcast names are built from this prefix, so getActionPrefix lets other
     * code match them.
     */
    private static final String PACKAGE_PREFIX = "com.mivorio.dev381207.app648057.Podcast30270." + "PlaylistManager.";
    
    public static String getActionPrefix(){
      return PACKAGE_PREFIX;
    }

    /**
     * Extras use a separate prefix without the Podcast30270 segment, so an extra key never equals
     * an action name.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev381207.app648057." + "PlaylistManager.extra.";
    /**
     * The prefix minus its trailing dot, ending in "PlaylistManager", names the preferences file
     * that setStatus writes and getStatus reads.
     */
    private static final String STATUS_SHARED_PREFS_NAME = PACKAGE_PREFIX.substring(0, 
        PACKAGE_PREFIX.length() - 1);
    private static final String STATUS_PREF_KEY = "STATUS";
    private static final String PLAYLIST_SAVED_BROADCAST = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_LOADED_BROADCAST = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ERROR_BROADCAST = PACKAGE_PREFIX + "broadcast.ERROR";
    
    private static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives one service instance and is shared with callers of
     * getCurrentPlaylist; it is replaced only after a successful load or expansion, or through
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile fields are written on the worker thread and read on the main thread in onDestroy
     * and onStartCommand.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a cancel intent in onStartCommand and checked by the load and expand branches.
     */
    private volatile boolean cancelled;

    public Podcast30270_PlaylistManager() {
        super("Podcast30270_PlaylistManager");
    }

    /**
     * A max age of 0 turns the freshness test in loadPlaylist off, so any playlist that reads back
     * without error is accepted; an intent without this extra gets 24 hours instead.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast30270_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) (0));
        return intent;
    }


    /**
     * Returns a playlist only when it loads and is fresh, with status FRESH; returns null when
     * stale (STALE), missing (NOT_FOUND), unreadable (ERROR_LOADING) or when the loader is
     * cancelled or failed, where status stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {

        Playlist playlist = null;

        // Stored in the field so onStartCommand and onDestroy can cancel this load from another
        // thread.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                long fromTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.isFailed()) {
                    return null;
                } else {
                    // Age of the stored data, taken from the time before the read began; for
                    // example a timestamp 100,000 ms older than fromTime gives 100,000.
                    long durationMilliSecs = fromTime - loader.timestamp;
                    // With the 24-hour default of 86,400,000 ms, an age of 100,000 passes and a
                    // timestamp in the future gives a negative age and is STALE; a max age of 0
                    // skips both tests.
                    if (maxAgeMilliSecs > 0 && (durationMilliSecs < 0 || durationMilliSecs > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (java.io.FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (java.io.IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    

    /**
     * Holds the playlist from the last successful load or expansion; it is null until then.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
    }


    /**
     * Saves through a PlaylistLoader wrapping the playlist; a null playlist, null or empty
     * filename reports ERROR_SAVING without writing.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistLoader(playlist);

        if (loader != null) {
            try {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                Intent broadcast = new Intent();
                broadcast.setAction(PLAYLIST_SAVED_BROADCAST);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(broadcast);

            } catch (java.io.IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }


    /**
     * Any broadcast that carries status reads the field, so this must run before broadcastError or
     * the NOT_LOADED broadcast.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPrefs = getSharedPreferences(STATUS_SHARED_PREFS_NAME, MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(STATUS_PREF_KEY, status.name());
                // commit writes synchronously, so getStatus called from another context right
                // after sees the new value.
                editor.commit();
            }
        }
    }


    /**
     * Reads the persisted status rather than the field, so it works without a reference to the
     * running service; it returns UNKNOWN when nothing was stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(STATUS_SHARED_PREFS_NAME, MODE_PRIVATE);
        if (sharedPrefs != null) {
            if (sharedPrefs.contains(STATUS_PREF_KEY)) {
                String sStatus = sharedPrefs.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException if the stored text is not the name of a
                // PlaylistStatus constant.
                status = PlaylistStatus.valueOf(sStatus);
            }
        }
        return status;
    }


    /**
     * Carries the current status name so receivers can tell which step failed; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {

        Intent broadcast = new Intent();
        broadcast.setAction(ERROR_BROADCAST);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());

        if (fileName != null) {
            broadcast.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcast);

    }


    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // Expanding is counted as loading, and isSaving below counts it as saving too.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }


    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }


    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService calls onCreate before any intent is handled, so broadcastManager is set
        // before any broadcast is sent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {

        // While status is SAVING the loader is not marked cancelled, so a save under way is left
        // to finish.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 86,400,000 ms (24 hours) applies only when the extra is absent;
                // createLoadIntent always sets 0.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                if (fileName != null && !"".equals(fileName)) {
                    Playlist result = loadPlaylist(fileName, maxAgeMilliSecs);

                    // A cancel from onStartCommand may arrive during the load, so the flags are
                    // checked after it returns and cancellation wins over any result.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (result != null) {

                            Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_LOADED_BROADCAST);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // Set before the broadcast so receivers calling getCurrentPlaylist see
                            // the new playlist.
                            currentPlaylist = result;

                            broadcast.putExtra(EXTRA_FILENAME, fileName);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            broadcastManager.sendBroadcast(broadcast);
                        
                    } else {

                            Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Status here tells receivers why nothing loaded: STALE, NOT_FOUND,
                            // ERROR_LOADING, or LOADING when the loader failed.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, fileName);
                            broadcastManager.sendBroadcast(broadcast);
                        

                    }
                } else {
                    // Reached for a null or empty filename; no read is attempted.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                Playlist result = null;
                // Expansion starts from the shared current playlist, so a load must have succeeded
                // first or this branch reports ERROR_EXPANDING.
                Playlist playlist = currentPlaylist;

                if (playlist != null) {

                    String playlistId = playlist.id;

                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String fileName = intent.getStringExtra(EXTRA_FILENAME);

                    // A null filename gives true here since "".equals(null) is false; savePlaylist
                    // then rejects the null name with ERROR_SAVING.
                    boolean saveAfterEx = !("".equals(fileName));

                    saveAfterEx = saveAfterEx && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);


                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {

                        Resources resources = getResources();

                        if (resources != null) {

                            // The builder keeps the id and title, and the copied author,
                            // description, image URL and link carry the old metadata into the
                            // rebuilt playlist.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (expander != null) {
                                // The four extras are resource IDs of string arrays holding track
                                // files, titles, descriptions and types, passed to addTracks
                                // together.
                                String[] filesArray = resources.getStringArray(filesResId);
                                String[] titlesArray = resources.getStringArray(titlesResId);
                                String[] descrArray = resources.getStringArray(descrResId);
                                String[] typesArray = resources.getStringArray(typesResId);
                                expander.author = playlist.author;
                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;
                                expander.link = playlist.link;
                                result = expander.addTracks(filesArray, titlesArray, descrArray, typesArray).build();
                            }
                        }
                    }

                    // Checked after build because a cancel can reach the builder while tracks are
                    // being added.
                    if (expander != null && expander.isCancelled()) {

                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                        
                    } else if (result != null) {

                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the expanded result, which currentPlaylist becomes below.
                        AudioService.onPlaylistExpanded(result);

                        Intent broadcast;

                        if (result != null) {
                            broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_EXPANDED_BROADCAST);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaced before the broadcast so receivers see the expanded
                            // playlist.
                            currentPlaylist = result;

                            broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // The save runs only after EXPANDED was broadcast, and its own outcome is
                        // reported separately.
                        if (saveAfterEx) {
                            savePlaylist(result, fileName);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {

                // Set before reading currentPlaylist so onDestroy already sees SAVING;
                // savePlaylist sets it again or replaces it with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = currentPlaylist;

                savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, while onHandleIntent handles
        // queued intents one at a time, so cancelling here can reach work that is still running.
        if (intent != null){
          String action = intent.getAction();
          
          if(ACTION_CANCEL.equals(action)){
            cancelled = true;
            
            if(loader != null){
              loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            
            if(expander != null){
              expander.cancel();
            }
            
            // Stopping the service also leads to onDestroy, which cancels any pending or running
            // builder again.
            stopSelf();
          }
        }
        // The intent is still passed on, so a cancel intent is also queued and reaches the empty
        // branch in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
