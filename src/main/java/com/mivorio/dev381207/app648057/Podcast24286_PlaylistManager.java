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

/**
 * An IntentService that loads, expands and saves the current playlist and stores the status
 * of that work in the shared preferences.
 * 
 * It can handle the following requested actions: [Use "startService(Intent)" to specify the action.]
 * 
 *   ACTION_LOAD - Load a saved playlist from a file and make it the current playlist.
 *      
 *   ACTION_EXPAND - Build a new playlist from the current playlist and the string array
 *     resources given in the extras, make it the current playlist and optionally save it.
 *      
 *   ACTION_SAVE - Save the current playlist to the specified file.
 *   
 *   ACTION_CANCEL - Cancel any loading, saving or expanding currently in progress and stop
 *     the service.
 *      
 * The results are sent as local broadcasts, see the broadcasts listed below.
 *    
 * To find out the stored status, make use of the following static methods:
 *   "readStatus()"
 *   "isBusyLoading()"
 *   "isBusySaving()"
 *   "isExpanding()"
 * 
 * The current playlist is returned by the static "getCurrentPlaylist()".
 */
public class Podcast24286_PlaylistManager extends IntentService {
    
    /**
     * Load a saved playlist from a file.
     */
    public static final String ACTION_LOAD = "com.mivorio.dev381207.app648057.Podcast24286.PlaylistManager.action.LOAD";
    
    /**
     * Build a new playlist from the current playlist and the string array resources given
     * in the extras.
     */
    public static final String ACTION_EXPAND = "com.mivorio.dev381207.app648057.Podcast24286.PlaylistManager.action.EXPAND";
    
    /**
     * Save the current playlist to the specified file.
     */
    public static final String ACTION_SAVE = "com.mivorio.dev381207.app648057.Podcast24286.PlaylistManager.action.SAVE";
    
    /**
     * Cancel any loading, saving or expanding currently in progress and stop the service.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev381207.app648057.Podcast24286.PlaylistManager.action.CANCEL";
    
    private static final String EXTRA_FILENAME = 
        "com.mivorio.dev381207.app648057.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = 
        "com.mivorio.dev381207.app648057.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = 
        "com.mivorio.dev381207.app648057.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = 
        "com.mivorio.dev381207.app648057.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = 
        "com.mivorio.dev381207.app648057.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = 
        "com.mivorio.dev381207.app648057.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = 
        "com.mivorio.dev381207.app648057.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    private static final String EXTRA_PLAYLIST_ID = 
        "com.mivorio.dev381207.app648057.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = 
        "com.mivorio.dev381207.app648057.PlaylistManager.extra.STATUS";

    private static final String PREFERENCES_NAME =
        "com.mivorio.dev381207.app648057.Podcast24286.PlaylistManager";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, which is one day and fits in an int before widening to
     * long. It applies only when a load intent has no max-age extra; createLoadIntent always
     * passes 0 instead.
     */
    private static final long DEFAULT_PLAYLIST_DATA_MAX_AGE_IN_MILLISECS = 1000 * 60 * 60 * 24;

    /**
     * Volatile because onStartCommand sets these on the main thread while onHandleIntent uses them
     * on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    
    private volatile Playlist.PlaylistBuilder expander;
    
    private volatile boolean cancelled;
    
    //Use local broadcasts where possible, easier, doesn't send an Intent outside the application.
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Broadcast Actions:
     *   BROADCAST_ERROR - contains the status and, if known, the file name and playlist ID.
     *   BROADCAST_PLAYLIST_LOADED - contains the file name and the playlist ID.
     *   BROADCAST_PLAYLIST_NOT_LOADED - contains the status and the file name.
     *   BROADCAST_PLAYLIST_SAVED - contains the file name.
     *   BROADCAST_PLAYLIST_EXPANDED - contains the playlist ID.
     */
    private static final String BROADCAST_ERROR =
        "com.mivorio.dev381207.app648057.Podcast24286.PlaylistManager.broadcast.ERROR";

    public static final String BROADCAST_PLAYLIST_LOADED =
        "com.mivorio.dev381207.app648057.Podcast24286.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
        "com.mivorio.dev381207.app648057.Podcast24286.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
        "com.mivorio.dev381207.app648057.Podcast24286.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
        "com.mivorio.dev381207.app648057.Podcast24286.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    
    //The current playlist:
    private static Playlist currentPlaylist;
    
    //Must be volatile because this class is intended to be accessed concurrently by other threads,
    //as a service.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    public Podcast24286_PlaylistManager() {
        super("Podcast24286_PlaylistManager");
    }

    /**
     * Create an Intent to load a playlist asynchronously, with no maximum data age.
     * 
     * @param context A Context object.
     * @param fileName The name of the file to load the playlist from.
     * @return an intent that can be used to send the action to the PlaylistManager. See 
     * startService.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast24286_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // 0 disables the age check, so this load is never reported as STALE.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * @see IntentService#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, because every result is sent through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Load a playlist from a file on the device.
     * 
     * @param filename The name of the file to load the playlist from.
     * @param maxDataAgeInMillisecs The maximum age in milliseconds that the playlist file data 
     * is allowed to be before the playlist is considered to be stale. If 0, then there is no
     * maximum age.
     * @return the Playlist, or null on error or if the playlist is stale.
     */
    private Playlist loadPlaylist(String filename, long maxDataAgeInMillisecs) {
        Playlist playlist = null;
        
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // Time is taken before opening, so the age is measured from the start of the load,
                // not from the end of reading.
                long currentTime = System.currentTimeMillis();
                playlistFile.load(this, filename);
                
                // The status is left as the caller set it, and null is returned.
                if (playlistFile.isCancelled() || playlistFile.isFailed()) {
                    //Cancelled or failed: there is no playlist to return.
                } else {
                    long dataAgeInMillisecs = currentTime - playlistFile.timestamp;
                    // Only checked when a limit is set. A negative age (file timestamp in the
                    // future) also counts as stale. Example: with the one-day limit of 86,400,000,
                    // a file 90,000,000 ms old is STALE.
                    if ((maxDataAgeInMillisecs > 0) && 
                        ((dataAgeInMillisecs < 0) || 
                         (dataAgeInMillisecs > maxDataAgeInMillisecs))) {
                        //The playlist file exists, but it is too old and needs to be refreshed.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        //The playlist file is recent enough; create the playlist from it.
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        
                        // AudioService gets the playlist before onHandleIntent replaces
                        // currentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    }                                        
                }
            } catch (FileNotFoundException e) {
                // This catch must stay before the IOException catch, since FileNotFoundException
                // is a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
                //The playlist file does not exist.
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }

    /**
     * @param context The context for retrieving preferences.
     * @return The status of the playlist.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Returned when no status has ever been stored.
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                // valueOf throws if the stored text is not a constant name, so renaming
                // PlaylistStatus constants breaks values already stored.
                playlistStatus = PlaylistStatus.valueOf(
                        prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        } 
        return playlistStatus;
    }

    public static String getPreferencesName() {
        return "com.mivorio.dev381207.app648057.Podcast24286.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Podcast24286_PlaylistManager.currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist saveablePlaylist, String savePlaylistFilename) {
        // A null or empty file name, or no playlist, is reported as ERROR_SAVING without touching
        // any file.
        if ((saveablePlaylist == null) ||
            (savePlaylistFilename == null) || 
            "".equals(savePlaylistFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            //Broadcast message:
            broadcastError(savePlaylistFilename, null);
            return;
        }
        // While the status is SAVING, onDestroy leaves the loader running, so a started save can
        // finish.
        setStatus(PlaylistStatus.SAVING);
        playlistFile = new Playlist.PlaylistLoader(saveablePlaylist);
        if (playlistFile != null) {
            try {
                playlistFile.save(this, savePlaylistFilename);
                
                //Set status.
                setStatus(PlaylistStatus.SAVED);

                //Broadcast message:
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, savePlaylistFilename);
                broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                //Broadcast message:
                broadcastError(savePlaylistFilename, null);
            }
        }
    }
    
    /**
     * Writes both the field and the preferences. commit() is synchronous, so readStatus sees the
     * value as soon as this returns. Call it before broadcastError, which sends the current
     * status.
     */
    private void setStatus(PlaylistStatus ps) {
        status = ps;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                //Store the status:
                editor.putString("STATUS", ps.name());
                editor.commit();
            }
        }
    }
    
    private void broadcastError(String fileName, String oldPlaylistId) {
        //Broadcast message:
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever status was set last, so callers set the error status first.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (oldPlaylistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, oldPlaylistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Report whether the playlist is being loaded or expanded.
     * 
     * @param context The context to get preferences from.
     * @return true iff the stored status is LOADING or EXPANDING.
     */
    static boolean isBusyLoading(ContextWrapper context) {
        // EXPANDING counts as busy for both loading and saving, because an expansion may save when
        // it finishes.
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || 
                (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Report whether the playlist is being saved or expanded.
     * 
     * @param context The context to get preferences from.
     * @return true iff the stored status is SAVING or EXPANDING.
     */
    static boolean isBusySaving(ContextWrapper context) {
        // EXPANDING is included for the same reason as in isBusyLoading.
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || 
                (status == PlaylistStatus.EXPANDING));
    }


    /**
     * @see IntentService#onDestroy()
     */
    @Override
    public void onDestroy() {
        // A running save is not cancelled. Loads are cancelled by setting the state directly.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null) {
                if (playlistFile.isRunning() || playlistFile.isPending()) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * @see IntentService#onHandleIntent(Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time, in the order the intents were sent.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before validation, so readers see the service as busy right
                // away.
                setStatus(PlaylistStatus.LOADING);

                final String loadPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day when the extra is missing.
                final long maxDataAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                        DEFAULT_PLAYLIST_DATA_MAX_AGE_IN_MILLISECS);
                if ((loadPlaylistFilename == null) || ("".equals(loadPlaylistFilename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    //Broadcast message:
                    broadcastError(loadPlaylistFilename, null);
                    return;
                }

                Playlist loadedPlaylist = loadPlaylist(loadPlaylistFilename, maxDataAgeInMillisecs);

                //Was the loading cancelled?
                if (cancelled || 
                    ((playlistFile != null) && playlistFile.isCancelled()) || 
                    ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    //Broadcast message:
                    broadcastError(loadPlaylistFilename, null);
                } else {
                    if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            //Broadcast message:
                            Intent newIntent = new Intent();
                            newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only on a successful, uncancelled load.
                            Podcast24286_PlaylistManager.currentPlaylist = loadedPlaylist;
                            newIntent.putExtra(EXTRA_FILENAME, loadPlaylistFilename);
                            newIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(newIntent);
                        }
                    } else {
                        //Broadcast message:
                        Intent newIntent = new Intent();
                        newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if
                        // the loader reported an error without throwing.
                        newIntent.putExtra(EXTRA_STATUS, status.name());
                        newIntent.putExtra(EXTRA_FILENAME, loadPlaylistFilename);
                        broadcastManager.sendBroadcast(newIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expanding needs an existing playlist; without one the result is ERROR_EXPANDING
                // with no IDs.
                Playlist oldPlaylist = Podcast24286_PlaylistManager.currentPlaylist;
                if (oldPlaylist != null) {
                    final String oldPlaylistId = oldPlaylist.id;

                    // All four resource IDs must be given. A missing extra yields 0, and
                    // getStringArray(0) throws Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty file name turns saving off. A null name leaves saving on, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = 
                        (!"".equals(filename) &&
                         intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist newPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        //Broadcast message:
                        broadcastError(null, oldPlaylist.id);
                    } else if (oldPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder keeps the old playlist's id and name, and the next lines
                            // copy the rest of its metadata.
                            expander = new Playlist.PlaylistBuilder(
                                    oldPlaylist.id, 
                                    oldPlaylist.title);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);

                                expander.author = oldPlaylist.author;
                                expander.imageUrl = oldPlaylist.imageUrl;
                                expander.description = oldPlaylist.description;
                                expander.link = oldPlaylist.link;
                                newPlaylist = expander.addTracks(
                                    files, 
                                    titles, 
                                    descriptions, 
                                    trackTypes).build();
                            }
                        }
                    }

                    //Was the expanding cancelled?
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        //Broadcast message:
                        broadcastError(null, oldPlaylistId);
                    } else {
                        if (newPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            
                            // AudioService gets the new playlist before currentPlaylist is
                            // switched to it.
                            AudioService.onPlaylistExpanded(newPlaylist);
                            
                            if (newPlaylist != null) {
                                //Broadcast message:
                                Intent newIntent = new Intent();
                                newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                Podcast24286_PlaylistManager.currentPlaylist = newPlaylist;
                                newIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                                broadcastManager.sendBroadcast(newIntent);
                            }

                            // Saving runs after the EXPANDED broadcast, so the status then moves
                            // on to SAVING and then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(newPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            //Broadcast message:
                            broadcastError(null,
                                oldPlaylistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    //Broadcast message:
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set here as well, so an invalid request passes through SAVING before becoming
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                
                final Playlist playlist = Podcast24286_PlaylistManager.currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                //Cancelling is handled in onStartCommand.
            }            
        }
    }

    /**
     * @see IntentService#onStartCommand(Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker is busy instead of waiting behind queued work.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which cancels any work still pending.
                stopSelf();
            }
        }
        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
