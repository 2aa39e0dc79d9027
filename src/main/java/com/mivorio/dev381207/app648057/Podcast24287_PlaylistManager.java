/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and reports each outcome
 * through a local broadcast. Progress is kept as a PlaylistStatus both in a field and in private
 * SharedPreferences, so other components can poll it through readStatus without holding the
 * service. A load puts its result in the static currentPlaylist. An expand builds a larger
 * playlist from that one plus string-array resources, tells AudioService, replaces currentPlaylist
 * and may save it. A save writes currentPlaylist. Cancel requests arrive on the main thread
 * through onStartCommand while work runs on the worker thread, so the fields both threads touch
 * are volatile.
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

public class Podcast24287_PlaylistManager extends IntentService {
    /**
     * Receivers match broadcast actions as this prefix plus "broadcast.PLAYLIST_LOADED",
     * "broadcast.ERROR" and the like.
     */
    public static String getPrefix() {
        return "com.mivorio.dev381207.app648057.Podcast24287.PlaylistManager.";
    }

    // Actions this IntentService can perform
    private static final String ACTION_LOAD = "com.mivorio.dev381207.app648057.Podcast24287.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev381207.app648057.Podcast24287.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev381207.app648057.Podcast24287.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev381207.app648057.Podcast24287.PlaylistManager.action.CANCEL";

    /**
     * Names the preferences file that holds the single "STATUS" key, written by setStatus and read
     * by readStatus.
     */
    private static final String PREFS_NAME = "com.mivorio.dev381207.app648057.Podcast24287.PlaylistManager";

    // Defaults for optional extras
    private final static long DEFAULT_MAX_AGE_MILLISECS = 1000*60*60*24;    // 1 Day

    private static final String EXTRA_FILENAME = "com.mivorio.dev381207.app648057.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev381207.app648057.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev381207.app648057.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev381207.app648057.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev381207.app648057.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev381207.app648057.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev381207.app648057.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev381207.app648057.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev381207.app648057.PlaylistManager.extra.PLAYLIST_ID";

    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the last status set. Error and not-loaded broadcasts read it, and
     * onDestroy tests it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives each service instance and is shared with other classes through
     * getCurrentPlaylist and setCurrentPlaylist; EXPAND and SAVE both start from it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Set on the main thread and read on the worker thread; nothing in this class sets it back to
     * false.
     */
    private volatile boolean cancelled;
    /**
     * Loader for the load or save in progress, kept in a field so onStartCommand and onDestroy can
     * mark it CANCELLED.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistBuilder expander;

    public Podcast24287_PlaylistManager() {
        super("Podcast24287_PlaylistManager");
    }

    /**
     * Reads the persisted status rather than the field, so callers need only a context, not the
     * service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            return true;
        } else {
            return false;
        }
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.EXPANDING) {
            return true;
        } else {
            return false;
        }
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            return true;
        } else {
            return false;
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * A max age of 0 means loadPlaylist accepts the file whatever its timestamp, because its
     * staleness test requires maxAgeMillisecs > 0.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Podcast24287_PlaylistManager.ACTION_LOAD, null, context, Podcast24287_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when the key is absent. Enum.valueOf throws IllegalArgumentException if the
     * stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains("STATUS"))) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained before any intent is handled; every broadcast in this class depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel acts on
        // the job that is running instead of waiting behind it. The CANCEL intent is still passed
        // to super and later reaches onHandleIntent, which ignores it.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (store != null) {
                store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Only cancel loads if we're not saving
        if (status != PlaylistStatus.SAVING) {
            // Only a loader that is still running or pending is marked; a finished one keeps its
            // state.
            if ((store != null) && (store.isRunning() || store.isPending())) {
                store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is used only when the extra is missing entirely, not when it is 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                Playlist playlist = null;
                if ((filename != null) && (!"".equals(filename))) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Handle loading cancelled
                    if ((cancelled) ||
                        (store != null && store.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    // A null result covers stale, not found, I/O error, and a loader that
                    // cancelled or failed without throwing. In that last case loadPlaylist never
                    // calls setStatus, so the not-loaded broadcast carries LOADING.
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(getPrefix()+"broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast goes out, so a receiver
                            // that calls getCurrentPlaylist sees the new playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(getPrefix()+"broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // Reached for a null or empty filename; the error broadcast then omits the
                    // filename extra when it is null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                int filesResId;
                int titlesResId;
                int descriptionsResId;
                int trackTypesResId;
                boolean saveAfterExpanding;
                String filename;
                // Expanding works on the playlist already in memory, so a load or
                // setCurrentPlaylist must have happened first.
                Playlist orig = currentPlaylist;
                if (orig == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist playlist = null;
                String playlistId = orig.id;
                // All four ids must be supplied. The default of 0 is never a valid resource id, so
                // getStringArray would throw Resources.NotFoundException.
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off. A null filename passes this test
                // ("".equals(null) is false), so savePlaylist rejects it later and reports
                // ERROR_SAVING.
                saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                String[] files;
                String[] titles;
                String[] descriptions;
                String[] trackTypes;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, orig.id);
                } else {
                    Resources res = getResources();
                    if (res != null) {
                        // Stored in the field before addTracks and build run, so a cancel arriving
                        // through onStartCommand can reach it during the build.
                        expander = new Playlist.PlaylistBuilder(orig.id, orig.title);
                        if (expander != null) {
                            files = res.getStringArray(filesResId);
                            titles = res.getStringArray(titlesResId);
                            descriptions = res.getStringArray(descriptionsResId);
                            trackTypes = res.getStringArray(trackTypesResId);
                            // Initialise expander with results of original playlist
                            expander.author = orig.author;
                            expander.imageUrl = orig.imageUrl;
                            expander.description = orig.description;
                            expander.link = orig.link;
                            // Expand
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked after build, so a cancellation during the build is reported even if
                // build returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist, and is told before currentPlaylist
                    // is replaced.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(getPrefix()+"broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The id in the broadcast is taken from the new playlist, after
                        // currentPlaylist has been swapped.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    if (saveAfterExpanding) {
                        // Saves under the filename taken from the expand intent, not from the
                        // load.
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here so isSavingOrExpanding is true at once. If currentPlaylist is
                // null, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename;
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Only the success path returns early, after broadcasting PLAYLIST_SAVED. A null playlist, a
     * null or empty filename, or an IOException falls through to the ERROR_SAVING broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field while saving; onDestroy leaves this loader alone because status is
            // SAVING.
            store = new Playlist.PlaylistLoader(playlist);
            if (store != null) {
                try {
                    store.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(getPrefix()+"broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Remainder of code will only execute if error saving occurred
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    // Reads the playlist file; checks for max age and updates status
    // Returns the loaded Playlist, or null if it is stale or couldn't be loaded
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        store = new Playlist.PlaylistLoader();
        if (store != null) {
            PlaylistStatus status = PlaylistStatus.UNKNOWN;
            try {
                // The time is read before load, so age counts from the start of the read.
                long now = System.currentTimeMillis();
                store.load(this, filename);
                // Give up if loading was cancelled or failed
                if ((store.isCancelled()) ||
                        (store.isFailed())) {
                    return playlist;
                }
                // Example: timestamp 1,000 and now 90,000,000 give an age of 89,999,000, which
                // exceeds 86,400,000, so the result is STALE. A negative age, meaning a timestamp
                // later than now, is also treated as stale.
                long age = now - store.timestamp;
                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                } else {
                    // AudioService is told about the playlist before it is returned and before
                    // currentPlaylist is set by the caller.
                    playlist = store.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
            } catch (FileNotFoundException e) {
                // A missing file is an expected outcome, so no stack trace is printed, unlike
                // other I/O errors.
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            // Only the exception paths reach here. Successful, stale, cancelled and failed reads
            // return earlier.
            setStatus(status);
        }
        return playlist;
    }

    /**
     * The field is updated first, so broadcasts sent right after this call report the new status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Update status in preferences
        SharedPreferences prefs =
                this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously on the worker thread, so a readStatus call made
                // after this returns sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so setStatus must be called before this; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(getPrefix()+"broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Replaces the playlist that later EXPAND and SAVE intents work on, without loading from a
     * file.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
