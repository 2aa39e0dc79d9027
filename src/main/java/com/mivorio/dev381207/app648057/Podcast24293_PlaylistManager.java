/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Each status change is stored both in the
 * volatile status field and in private SharedPreferences. Because the status is stored, the static
 * isLoading, isExpanding and isSavingOrExpanding helpers can query progress from any context
 * without an instance. A successful load or expand publishes its result in the static
 * currentPlaylist, which a later EXPAND or SAVE request takes as its input, so an expansion needs
 * an earlier load or setCurrentPlaylist to succeed. CANCEL requests act in onStartCommand, before
 * queuing, by flagging cancellation and cancelling the active loader or builder.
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

/**
 * An {@link IntentService} subclass for handling asynchronous playlist
 * processing requests.
 */
public class Podcast24293_PlaylistManager extends IntentService {
    /**
     * Latest status, mirrored to preferences by updateStatus; volatile because onDestroy reads it
     * on the main thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist outlives this service instance, which IntentService stops once its
     * queue drains; later requests read it through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Loader for the current load or save, replaced by each loadPlaylist and savePlaylist call and
     * cancelled from the main thread through its state field.
     */
    private volatile Playlist.PlaylistLoader playlistFile = null;
    /**
     * Builder for the current expansion, held in a field so onStartCommand and onDestroy can
     * cancel it while addTracks runs.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander = null;
    /**
     * Set by a CANCEL request in onStartCommand; checked after a load returns and before an
     * expansion starts.
     */
    private volatile boolean cancelled = false;
    /**
     * Assigned in onCreate, which runs before any intent is handled, so the broadcast code can use
     * it directly.
     */
    private LocalBroadcastManager broadcastManager = null;

    private static final String ACTION_PREFIX =
            "com.mivorio.dev381207.app648057.Podcast24293.PlaylistManager.";
    private static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX
            + "broadcast.";
    private static final String EXTRA_PREFIX =
            "com.mivorio.dev381207.app648057.PlaylistManager.extra.";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
            + "PLAYLIST_ID";
    /**
     * Maximum playlist file age in milliseconds; 0 or less turns off the staleness check in
     * loadPlaylist, and onHandleIntent reads a missing value as 86400000 (24 × 60 × 60 × 1000, one
     * day).
     */
    private static final String EXTRA_MAX_AGE_MSEC = EXTRA_PREFIX
            + "MAX_AGE_MILLISECS";
    /**
     * Honoured only when FILENAME is not an empty string; see the EXPAND branch of onHandleIntent.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
            + "SAVE_AFTER_EXPANDING";
    /**
     * Resource ids of string arrays that PlaylistBuilder.addTracks takes as file, title and
     * description patterns and track-type extensions; a missing extra reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
            + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
            + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
            + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
            + "TRACK_TYPES_RES_ID";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
            + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
            + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
            + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
            + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Preference file and key under which updateStatus stores the status name and readStatus reads
     * it back.
     */
    private static final String STATUS_PREF_KEY = "STATUS";
    private static final String PREFS_NAME =
            "com.mivorio.dev381207.app648057.Podcast24293.PlaylistManager";

    /**
     * Creates an {@link Intent} for loading a playlist.
     * 
     * @param context
     *            the current context
     * @param filename
     *            name of the playlist file to load
     * @return the {@link Intent} to be used to load the specified playlist
     *         file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the staleness check, so a load started from this intent accepts
        // a file of any age.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Podcast24293_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MSEC, 0L);

        return intent;
    }

    public Podcast24293_PlaylistManager() {
        super("Podcast24293_PlaylistManager");
    }

    /**
     * Returns the playlist only if the file loads and is fresh enough, otherwise null, recording
     * FRESH, STALE, NOT_FOUND or ERROR_LOADING on the way; a cancelled or failed load returns null
     * and leaves the status unchanged. A fresh playlist is also handed to AudioService before the
     * caller makes it current.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMS) {
        Playlist playlist = null;
        // Kept in the field rather than a local so that a CANCEL handled on the main thread can
        // reach the loader while load() is running.
        playlistFile = new Playlist.PlaylistLoader();
        try {
            if (playlistFile != null) {
                // The time is taken before loading, so a slow load does not add to the measured
                // file age.
                long currentTimeMS = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (playlistFile.isCancelled() || playlistFile.isFailed()) {
                    // no need to do anything else since we've already cancelled
                    // or shut down
                    return playlist;
                }
                // Example: with maxAgeMS 86400000 and a timestamp 90000000 ms before now, 90000000
                // > 86400000 gives STALE and null. A timestamp later than now gives a negative
                // age, which is also stale. With maxAgeMS 0 the age is ignored.
                long fileAgeMS = currentTimeMS - playlistFile.timestamp;
                if (maxAgeMS > 0 && (fileAgeMS < 0 || fileAgeMS > maxAgeMS)) {
                    updateStatus(PlaylistStatus.STALE);
                    playlist = null;
                } else {
                    playlist = playlistFile.getPlaylist(this);
                    updateStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException e) {
            // This handler comes before the IOException one because FileNotFoundException is its
            // subclass; in the other order the code would not compile.
            updateStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Returns the last status stored by any instance, or UNKNOWN if none has been written yet,
     * mapping the stored name back through PlaylistStatus.valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREF_KEY)) {
            String statusStr = prefs.getString(STATUS_PREF_KEY,
                    PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Replaces the shared playlist that later EXPAND and SAVE requests use as their input.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Podcast24293_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Writes the playlist to filename and broadcasts PLAYLIST_SAVED. A null playlist, a null or
     * empty filename, or an IOException all end in ERROR_SAVING and an ERROR broadcast carrying
     * that status.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);

                // broadcast that the playlist was saved
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
                // Returning here skips the error reporting below, which every other path reaches.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Records the status in memory and in preferences; commit writes synchronously on the calling
     * thread, so readStatus callers see each step in order.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        status = newStatus;

        // persist the status so it can be read by readStatus()
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_PREF_KEY, newStatus.name());
                // use commit to ensure the status is written when it changes
                editor.commit();
            }
        }
    }

    /**
     * Sends ERROR with the current status name so receivers can tell which step failed; the
     * filename and playlist id are attached only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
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

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * An expansion also counts as loading here.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Initializes the broadcast manager used to send status broadcasts.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A save in progress is left to finish, while a pending or running load and any active
     * expansion are cancelled so the worker thread can stop early.
     */
    @Override
    public void onDestroy() {
        // cancel unfinished work, unless a save is in progress
        if (status != PlaylistStatus.SAVING && playlistFile != null
                && (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null
                && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic. So,
     * if this code takes a long time, it will hold up other requests to the
     * same IntentService, but it will not hold up anything else. When all
     * requests have been handled, the IntentService stops itself.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means a one-day limit of 86400000 ms; intents built by
                // createLoadIntent pass 0 instead.
                final long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MSEC,
                        86400000L);
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMS);
                // Checked after loadPlaylist returns because a CANCEL arriving mid-load only marks
                // the loader cancelled; this turns it into CANCELLED_LOADING and an ERROR
                // broadcast instead of a loaded or not-loaded result.
                if (cancelled || (playlistFile != null && playlistFile.isCancelled())
                        || (playlistExpander != null && playlistExpander
                                .isCancelled())) {
                    // we've been cancelled or shut down
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    // broadcast that the load was successful
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist becomes current before the broadcast is sent, so receivers
                        // that call getCurrentPlaylist get the new one.
                        setCurrentPlaylist(playlist);
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // broadcast that the load failed
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so
                    // receivers can tell why nothing was loaded.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the playlist published by an earlier load or by
                // setCurrentPlaylist.
                Playlist unexpandedPlaylist = getCurrentPlaylist();
                if (unexpandedPlaylist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is kept separately so the cancel and error broadcasts below can name the
                // playlist even when no expanded playlist results.
                String playlistId = unexpandedPlaylist.id;
                Playlist playlist = null;
                final int filesResId = intent.getIntExtra(
                        EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(
                        EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns off the follow-up save; a null filename is passed
                // through, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = "".equals(filename) ? false
                        : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                false);
                if (cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpandedPlaylist.id);
                } else {
                    // The do/while(false) block lets a missing Resources object leave early with
                    // playlist still null, which falls through to ERROR_EXPANDING below.
                    do {
                        if (unexpandedPlaylist != null) {
                            Resources res = getResources();
                            if (res == null) {
                                break;
                            }
                            // Stored in the field before use so a CANCEL can reach the builder
                            // during addTracks.
                            playlistExpander = new Playlist.PlaylistBuilder(
                                    unexpandedPlaylist.id,
                                    unexpandedPlaylist.title);
                            if (playlistExpander == null) {
                                break;
                            }
                            String[] fileRegexes = res
                                    .getStringArray(filesResId);
                            String[] titleRegexes = res
                                    .getStringArray(titlesResId);
                            String[] descriptionRegexes = res
                                    .getStringArray(descriptionsResId);
                            String[] trackTypeExtensions = res
                                    .getStringArray(trackTypesResId);
                            // Metadata is copied from the source playlist; the tracks come only
                            // from the resource arrays.
                            playlistExpander.author = unexpandedPlaylist.author;
                            playlistExpander.imageUrl = unexpandedPlaylist.imageUrl;
                            playlistExpander.description = unexpandedPlaylist.description;
                            playlistExpander.link = unexpandedPlaylist.link;
                            // expand the playlist from the resource arrays
                            playlist = playlistExpander.addTracks(fileRegexes,
                                    titleRegexes, descriptionRegexes,
                                    trackTypeExtensions).build();
                        }
                    } while (false);
                }
                // A cancellation caught by the builder takes precedence over any playlist it
                // returned.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    // we've been cancelled
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    updateStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist. It is also published through
                    // setCurrentPlaylist below.
                    AudioService.onPlaylistExpanded(playlist);
                } else {
                    // report that the expansion failed
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // broadcast that the expansion was successful
                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the unexpanded one as current, so a later
                    // SAVE writes the expanded form.
                    setCurrentPlaylist(playlist);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
                // Saving runs in the same worker call after the EXPANDED broadcast, so the status
                // moves EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes whatever playlist is current; if there is none, savePlaylist reports
                // ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand()
            }
        }
    }

    /**
     * Cancels load or expand operations that are currently in progress
     */
    @Override
    public int onStartCommand(Intent intent, int flags,
            int startId) {
        // Runs on the main thread when the intent arrives, before IntentService queues it. A
        // CANCEL can therefore interrupt the request the worker is handling now instead of waiting
        // its turn.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any loader or builder
                // that is still active.
                stopSelf();
            }
        }

        // The CANCEL intent is still passed on and queued, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
