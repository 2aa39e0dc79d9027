/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome as a local broadcast. Each step records a PlaylistStatus both in a volatile field and in
 * private SharedPreferences, so static helpers such as isLoadingOrExpanding can read it without a
 * service instance. A loaded or expanded playlist is kept in a static field, and a later EXPAND or
 * SAVE request works on that field, so a LOAD must succeed first. A CANCEL request is caught in
 * onStartCommand on the main thread and marks the active loader or expander cancelled while the
 * worker is still busy.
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

public class Podcast30274_PlaylistManager extends IntentService {

    /**
     * Public so other components can build the LOAD, EXPAND, SAVE and CANCEL action strings that
     * onHandleIntent and onStartCommand compare against, and the broadcast actions they should
     * listen for.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev381207.app648057.Podcast30274.PlaylistManager.";
    }

    private LocalBroadcastManager broadcastManager;

    private String getActionLoad() { return getActionPrefix() + "action.LOAD"; }

    private String getActionExpand() { return getActionPrefix() + "action.EXPAND"; }

    private String getActionSave() { return getActionPrefix() + "action.SAVE"; }

    private String getActionCancel() { return getActionPrefix() + "action.CANCEL"; }

    // Extras use a prefix without the "Podcast30274." part.
    private String getExtraFilename() { return "com.mivorio.dev381207.app648057.PlaylistManager.extra.FILENAME"; }

    private String getExtraStatus() { return "com.mivorio.dev381207.app648057.PlaylistManager.extra.STATUS"; }

    private String getExtraMaxAgeMilliSecs() { return "com.mivorio.dev381207.app648057.PlaylistManager.extra.MAX_AGE_MILLISECS"; }

    private String getExtraFilesResId() { return "com.mivorio.dev381207.app648057.PlaylistManager.extra.FILES_RES_ID"; }

    private String getExtraTitlesResId() { return "com.mivorio.dev381207.app648057.PlaylistManager.extra.TITLES_RES_ID"; }

    private String getExtraDescriptionsResId() { return "com.mivorio.dev381207.app648057.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; }

    private String getExtraTrackTypesResId() { return "com.mivorio.dev381207.app648057.PlaylistManager.extra.TRACK_TYPES_RES_ID"; }

    private String getExtraPlaylistId() { return "com.mivorio.dev381207.app648057.PlaylistManager.extra.PLAYLIST_ID"; }

    private String getExtraSaveAfterExpansion() { return "com.mivorio.dev381207.app648057.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; }

    private String getBroadcastPlaylistLoaded() { return getActionPrefix() + "broadcast.PLAYLIST_LOADED"; }

    private String getBroadcastPlaylistNotLoaded() { return getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED"; }

    private String getBroadcastPlaylistExpanded() { return getActionPrefix() + "broadcast.PLAYLIST_EXPANDED"; }

    private String getBroadcastPlaylistSaved() { return getActionPrefix() + "broadcast.PLAYLIST_SAVED"; }

    private String getBroadcastPlaylistError() { return getActionPrefix() + "broadcast.ERROR"; }

    /**
     * Shared by all callers in the process; set by a successful load, a successful expansion, or
     * setCurrentPlaylist, and read by the EXPAND and SAVE branches.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    private static final String PLAYLIST_MANAGER = "com.mivorio.dev381207.app648057.Podcast30274.PlaylistManager";

    private static final String PREF_STATUS = "STATUS";

    /**
     * Reads the status last written by setStatus, so it reflects the most recent step of any run
     * of this service, and UNKNOWN before the first one.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        // Get old status from preferences.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences =
                wrapper.getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREF_STATUS))
            status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus s = getStatus(wrapper);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus s = getStatus(wrapper);
        //noinspection RedundantIfStatement
        if (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING)
            return true;
        return false;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The max age of 0 turns off the staleness check in loadPlaylist, since that check runs only
     * when the age limit is above zero, so a saved playlist of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Create intent.
        Intent intent = new Intent(getActionPrefix() + "action.LOAD",
                null, context, Podcast30274_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev381207.app648057.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
        return intent;
    }

    public Podcast30274_PlaylistManager() {
        super("Podcast30274_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Get broadcast manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread and updates these fields.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;

    @Override
    public void onDestroy() {
        // While saving, loader holds the loader created by savePlaylist, so it is not marked
        // cancelled; a load or expansion still in progress is cancelled when the service is
        // destroyed.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isRunning() || loader.isPending())
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending())
                expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (getActionLoad().equals(action)) {
                // Get extra data.
                setStatus(PlaylistStatus.LOADING);
                String filename;
                long maxAgeMilliSecs;
                filename = intent.getStringExtra(getExtraFilename());
                // With no extra present the limit is 86,400,000 ms; a file saved two days earlier
                // has an age of 172,800,000 ms and is rejected as STALE.
                maxAgeMilliSecs = intent.getLongExtra(getExtraMaxAgeMilliSecs(),
                        24 * 60 * 60 * 1000); // Max age => 1 day
                // An empty or missing filename ends the request before any loader is created, and
                // the error broadcast carries ERROR_LOADING.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Load the playlist.
                final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                // A CANCEL can arrive while load is running; this checks the flag from
                // onStartCommand and the cancelled state of the loader and of any expander left
                // from an earlier request, and reports CANCELLED_LOADING instead of a result.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Broadcast result.
                if (playlist != null) {
                    // Broadcast playlist loaded.
                    broadcastPlaylistLoaded(filename, playlist);
                } else {
                    // Reached when loadPlaylist returned null, and the broadcast carries the
                    // status it set, such as STALE, NOT_FOUND or ERROR_LOADING.
                    broadcastPlaylistNotLoaded(filename);
                }
            } else if (getActionExpand().equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Get the current playlist.
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Captured before expansion so the error broadcasts below can name the playlist
                // that was being expanded.
                String errorPlaylistId = playlist.id;
                int filesResId;
                int titlesResId;
                int descriptionsResId;
                int trackTypesResId;
                String filename;
                boolean saveAfterExpanding = false;

                // Get extra data.
                filesResId = intent.getIntExtra(getExtraFilesResId(), 0);
                titlesResId = intent.getIntExtra(getExtraTitlesResId(), 0);
                descriptionsResId = intent.getIntExtra(getExtraDescriptionsResId(), 0);
                trackTypesResId = intent.getIntExtra(getExtraTrackTypesResId(), 0);
                filename = intent.getStringExtra(getExtraFilename());
                // A null filename passes this test, so saving may still be requested and
                // savePlaylist then reports ERROR_SAVING.
                if (!"".equals(filename))
                    saveAfterExpanding = intent.getBooleanExtra(getExtraSaveAfterExpansion(), false);

                // Expand the playlist.
                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The builder copies the source playlist's id and title, and the fields
                        // set below carry over its author, image URL, description and link, so
                        // only the tracks come from the resource arrays.
                        expander = new Playlist.PlaylistBuilder(playlist.id,
                                playlist.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // Expand the original playlist.
                            expander.author = playlist.author;
                            expander.imageUrl = playlist.imageUrl;
                            expander.description = playlist.description;
                            expander.link = playlist.link;
                            expandedPlaylist = expander.
                                    addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                // The expander can be cancelled from the main thread during addTracks or build, so
                // its state is checked after the build before the result is used.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, errorPlaylistId);
                } else if (expandedPlaylist != null) {
                    // Status is set and AudioService told before the broadcast goes out, and
                    // saving comes last, so receivers see EXPANDED before savePlaylist moves the
                    // status to SAVING and then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);

                    // Tell service that expanding is complete.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    // Broadcast playlist expanded.
                    broadcastPlaylistExpanded(expandedPlaylist);

                    // If playlist is to be saved, save it.
                    if (saveAfterExpanding)
                        savePlaylist(expandedPlaylist, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, errorPlaylistId);
                }
            } else if (getActionSave().equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename;
                filename = intent.getStringExtra(getExtraFilename());
                // Saves whatever playlist is current; with no playlist loaded or no filename,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    /**
     * Returns the loaded playlist only when the load was neither cancelled nor failed and the file
     * is fresh enough; every other path returns null after setting the status that explains why,
     * apart from a cancelled or failed load, which leaves LOADING in place.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before the load, so time spent reading the file is not counted
                // in the file's age.
                long millis = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long ageMilliSecs = millis - loader.timestamp;
                    // A negative age means the saved timestamp is later than the clock, and it is
                    // treated as stale like an age over the limit.
                    if (maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // Tell service that playlist has been loaded.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e1) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e2) {
                e2.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Validates its inputs first so that a bad request reports ERROR_SAVING without creating a
     * loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Create the loader.
        setStatus(PlaylistStatus.SAVING);
        // Replaces any loader from an earlier load, which is what onDestroy checks against the
        // SAVING status.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        // Save the playlist.
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Writes the field used by the broadcasts and the preference read by getStatus; commit is
     * synchronous, so the new value is stored before the next step runs.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // Save playlist status in preferences.
        SharedPreferences preferences =
                getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString(PREF_STATUS, status.name());
                preferencesEditor.commit();
            }
        }
    }

    /**
     * The status sent is the one most recently set, so each caller sets the matching error status
     * before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        // Broadcast error.
        final Intent intent = new Intent();
        intent.setAction(getBroadcastPlaylistError());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(getExtraStatus(), status.name());
        if (filename != null)
            intent.putExtra(getExtraFilename(), filename);
        if (playlistId != null)
            intent.putExtra(getExtraPlaylistId(), playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        // Broadcast playlist loaded intent.
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(getBroadcastPlaylistLoaded());
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Assigned before sending so a receiver that calls getCurrentPlaylist gets this
            // playlist, which the broadcast names only by id.
            currentPlaylist = playlist;
            intent.putExtra(getExtraFilename(), filename);
            intent.putExtra(getExtraPlaylistId(), playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        // Broadcast playlist not loaded.
        final Intent intent = new Intent();
        intent.setAction(getBroadcastPlaylistNotLoaded());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(getExtraStatus(), status.name());
        intent.putExtra(getExtraFilename(), filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
        // Broadcast playlist expanded intent.
        if (expandedPlaylist != null) {
            final Intent intent = new Intent();
            intent.setAction(getBroadcastPlaylistExpanded());
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaces the current playlist with the expanded one so a later SAVE writes the
            // expanded tracks.
            currentPlaylist = expandedPlaylist;
            intent.putExtra(getExtraPlaylistId(), expandedPlaylist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        // Broadcast playlist saved.
        final Intent intent = new Intent();
        intent.setAction(getBroadcastPlaylistSaved());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(getExtraFilename(), filename);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // After the flags are set, the CANCEL intent is still passed on to the queue, where
            // onHandleIntent matches no branch for it and does nothing.
            if (getActionCancel().equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
