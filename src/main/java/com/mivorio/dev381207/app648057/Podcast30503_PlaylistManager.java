/*
 * Runs playlist load, save and expand requests on an IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. Every step records a PlaylistStatus
 * both in a volatile field and in private shared preferences, so other components can poll it
 * through readStatus and the is... helpers without binding to the service. A loaded or expanded
 * playlist is kept in the static sharedPlaylist and handed to AudioService. Save and expand read
 * from that field, so they need it to have been set first by a load or through setSharedPlaylist.
 * A cancel intent is acted on in onStartCommand on the main thread, which flags the current loader
 * and builder so the worker can notice and report the cancellation.
 */
package com.mivorio.dev381207.app648057;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.mivorio.dev381207.app648057.Playlist.PlaylistBuilder;
import com.mivorio.dev381207.app648057.Playlist.PlaylistLoader;
import com.mivorio.dev381207.app648057.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast30503_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance; written by a successful load or expand and by
     * setSharedPlaylist, and read by the save and expand branches.
     */
    private static Playlist sharedPlaylist;
    /**
     * Volatile because the worker thread replaces it while onStartCommand and onDestroy, on the
     * main thread, read it to cancel; it is reused for both loading and saving, so it refers to
     * whichever of the two ran last.
     */
    private volatile PlaylistLoader store;
    /**
     * Builder of the current expand, likewise shared with the main thread so a cancel can reach
     * it.
     */
    private volatile PlaylistBuilder expander;
    /**
     * In-memory copy of the last status written by updateStatus; broadcastError and the NOT_LOADED
     * broadcast report it, and onDestroy checks it to let a save in progress finish.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel intent and never cleared, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Prefix of every action and broadcast name; the extras use the separate prefix below.
     */
    private static final String _PACKAGE_PREFIX
        = "com.mivorio.dev381207.app648057.Podcast30503.PlaylistManager.";

    private static final String _EXTRA_PREFIX
        = "com.mivorio.dev381207.app648057.PlaylistManager.";

    private static final String _ACTION_CANCEL = _PACKAGE_PREFIX + "action.CANCEL";
    private static final String _ACTION_EXPAND = _PACKAGE_PREFIX + "action.EXPAND";
    private static final String _ACTION_LOAD   = _PACKAGE_PREFIX + "action.LOAD";
    private static final String _ACTION_SAVE   = _PACKAGE_PREFIX + "action.SAVE";

    /**
     * Identifies the broadcast sent by the PlaylistManager once a playlist
     * has been loaded.
     */
    public static final String ACTION_PLAYLIST_LOADED =
		_PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";

    /**
     * Identifies the broadcast sent by the PlaylistManager when the playlist
     * could not be loaded successfully.
     */
    public static final String ACTION_PLAYLIST_NOT_LOADED =
		_PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Identifies the broadcast sent by the PlaylistManager once a playlist
     * has been expanded.
     */
    public static final String ACTION_PLAYLIST_EXPANDED =
		_PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Identifies the broadcast sent by the PlaylistManager once a playlist
     * has been saved.
     */
    public static final String ACTION_PLAYLIST_SAVED =
		_PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Identifies the broadcast sent by the PlaylistManager when a task
     * fails for some reason.
     */
    public static final String ACTION_ERROR =
        _PACKAGE_PREFIX + "broadcast.ERROR";

    /** Applied to a broadcast Intent to identify the Playlist's ID. */
    public static final String EXTRA_PLAYLIST_ID = _EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /** Applied to a broadcast Intent to specify the PlaylistManager's status. */
    public static final String EXTRA_STATUS = _EXTRA_PREFIX + "extra.STATUS";

    private static final String _EXTRA_FILES_RES_ID
        = _EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String _EXTRA_TITLES_RES_ID
        = _EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String _EXTRA_DESCRIPTIONS_RES_ID
        = _EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String _EXTRA_TRACK_TYPES_RES_ID
        = _EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    private static final String _EXTRA_FILENAME
        = _EXTRA_PREFIX + "extra.FILENAME";
    /**
     * A value of 0 turns off the age check in loadPlaylist; when the extra is absent,
     * onHandleIntent falls back to one day.
     */
    private static final String _EXTRA_MAX_AGE_MILLISECS
        = _EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String _EXTRA_SAVE_AFTER_EXPANDING
        = _EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Preferences file holding only the status under the key below, so any component with a
     * ContextWrapper can read it through readStatus.
     */
    private static final String _PREFS_NAME
        = "com.mivorio.dev381207.app648057.Podcast30503.PlaylistManager";
    private static final String _PREF_KEY_STATUS = "STATUS";

    /** Initializes the {@link Podcast30503_PlaylistManager} implementation. */
    public Podcast30503_PlaylistManager() {
        super("Podcast30503_PlaylistManager");
    }

    public static String getPackagePrefix() {
        return _PACKAGE_PREFIX;
    }

    /**
     * Explicit load intent for this service with a max age of 0, so the stored playlist is
     * accepted however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent t = new Intent(_ACTION_LOAD, null, context,
            Podcast30503_PlaylistManager.class);
        t.putExtra(_EXTRA_FILENAME, filename);
        t.putExtra(_EXTRA_MAX_AGE_MILLISECS, 0L);
        return t;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static void setSharedPlaylist(Playlist p) {
        sharedPlaylist = p;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; otherwise maps the stored name back
     * through valueOf, which throws if the name matches no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus ps = PlaylistStatus.UNKNOWN;
        SharedPreferences p = context.getSharedPreferences(
            _PREFS_NAME, Context.MODE_PRIVATE);
        if (p != null) {
            if (p.contains(_PREF_KEY_STATUS)) {
                ps = PlaylistStatus.valueOf(p.getString(_PREF_KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
            }
        }
        return ps;
    }

    /**
     * Provides the means to query this class' current {@link PlaylistStatus}
     * from outside. The caller needs to pass a {@link ContextWrapper} down in order
     * to read the shared preference from disk.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus ps = readStatus(context);
        return ps == PlaylistStatus.EXPANDING;
    }

    /** See {@link #isExpanding(ContextWrapper)} */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus ps = readStatus(context);
        // EXPANDING answers true here and in isSaving below, as well as in isExpanding.
        return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
    }

    /** See {@link #isExpanding(ContextWrapper)} */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus ps = readStatus(context);
        return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
    }

    @Override public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread as soon as the intent arrives, unlike onHandleIntent, which waits
     * for earlier intents to finish; this is what lets a cancel reach a load or expand already
     * running. The intent is still passed to the superclass, so it is also queued and later
     * ignored by onHandleIntent.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (_ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (store != null) {
                    store.state = LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Requests the service to stop; onDestroy then repeats the cancellation checks on
                // the loader and builder.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override public void onDestroy() {
        // A save is left to finish so the file is not cut off partway; a load still running or
        // pending is marked cancelled.
        if (status != PlaylistStatus.SAVING
            && store != null && (store.isRunning() || store.isPending())) {

            store.state = LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Sets the field first, then writes with commit(), which is synchronous, so the status is on
     * disk before any following broadcast goes out and a receiver calling readStatus sees it.
     */
    private void updateStatus(PlaylistStatus reason) {
        status = reason;

        SharedPreferences p = getSharedPreferences(
            _PREFS_NAME, Context.MODE_PRIVATE);
        if (p != null) {
            SharedPreferences.Editor e = p.edit();
            if (e != null) {
                e.putString(_PREF_KEY_STATUS, reason.name());
                e.commit();
            }
        }
    }

    /**
     * Returns null without changing the status when the loader was cancelled or failed, leaving
     * LOADING in place for onHandleIntent to report.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist p = null;
        store = new PlaylistLoader();
		if (store != null) {
			try {
                // Captured before load, so the age is measured from the start of the read.
                long now = System.currentTimeMillis();
				store.load(this, filename);
                if (store.isCancelled() || store.isFailed()) {
                    return p;
                }
                long age = now - store.timestamp;
                // Example: with maxAgeMilliSecs of one day (86,400,000) and a stored timestamp two
                // days old, age is 172,800,000, so the result is STALE and null; a timestamp later
                // than now gives a negative age and is also stale. A max age of 0 or less skips
                // this check.
                if (maxAgeMilliSecs > 0
                    && (age < 0 || age > maxAgeMilliSecs)) {

                    updateStatus(PlaylistStatus.STALE);
                    return p;
                }
                p = store.getPlaylist(this);
                updateStatus(PlaylistStatus.FRESH);
                // AudioService receives the playlist here, before onHandleIntent's cancellation
                // check, so it gets it even when the request then ends as cancelled.
                AudioService.onPlaylistLoaded(p);
			} catch (FileNotFoundException ex) {
				// FileNotFoundException is caught before its superclass IOException, so a missing
				// file gets NOT_FOUND rather than ERROR_LOADING.
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
        return p;
    }

    /**
     * Counts as success only when save returns without an IOException; a null playlist, a null or
     * empty filename, or an exception all end as ERROR_SAVING with an error broadcast carrying the
     * filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);
            store = new PlaylistLoader(playlist);
            if (store != null) {
                try {
                    store.save(this, filename);
                    success = true;
                    updateStatus(PlaylistStatus.SAVED);

                    Intent bi = new Intent();
                    bi.setAction(ACTION_PLAYLIST_SAVED);
                    bi.addCategory(Intent.CATEGORY_DEFAULT);
                    bi.putExtra(_EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(bi);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!success) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sends ACTION_ERROR with the current status name, so callers set the status through
     * updateStatus before calling this; filename and playlist ID are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent bi = new Intent();
        bi.setAction(ACTION_ERROR);
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            bi.putExtra(_EXTRA_FILENAME, filename);
        if (playlistId != null) {
            bi.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(bi);
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time in arrival order, and
     * dispatches on the action.
     */
    @Override protected void onHandleIntent(Intent i) {
		if (i == null)
			return;

		String action = i.getAction();
		if (_ACTION_LOAD.equals(action)) {
            Playlist playlist = null;

            updateStatus(PlaylistStatus.LOADING);

			final String filename = i.getStringExtra(_EXTRA_FILENAME);
            // Defaults to one day when the intent carries no max age.
            final long maxAge = i.getLongExtra(_EXTRA_MAX_AGE_MILLISECS,
                DateUtils.DAY_IN_MILLIS);

			if (filename != null && !"".equals(filename)) {
				playlist = loadPlaylist(filename, maxAge);
				// Cancellation takes precedence over any result, even a loaded playlist, and is
				// reported as ACTION_ERROR rather than NOT_LOADED.
				if (cancelled
                    || (store != null && store.isCancelled())
                    || (expander != null && expander.isCancelled())) {

                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent bi = new Intent();
                        bi.setAction(ACTION_PLAYLIST_LOADED);
                        bi.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast is sent, so receivers can fetch the playlist
                        // through getSharedPlaylist.
                        sharedPlaylist = playlist;
                        bi.putExtra(_EXTRA_FILENAME, filename);
                        bi.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(bi);
                    }
                } else {
                    // Broadcast Intent to indicate the failure.
                    Intent bi = new Intent();
                    bi.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    bi.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING as set in
                    // loadPlaylist, or still LOADING when the loader failed.
                    bi.putExtra(EXTRA_STATUS, status.name());
                    bi.putExtra(_EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(bi);
                }
			} else {
                // Broadcast Intent to indicate the failure.
                updateStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
		} else if (_ACTION_SAVE.equals(action)) {
            updateStatus(PlaylistStatus.SAVING);

			String filename = i.getStringExtra(_EXTRA_FILENAME);
            // Saves whatever playlist the last load or expand left in sharedPlaylist; a null one
            // ends as ERROR_SAVING.
            savePlaylist(sharedPlaylist, filename);
		} else if (_ACTION_EXPAND.equals(action)) {
            Playlist playlist = null;

            updateStatus(PlaylistStatus.EXPANDING);

            playlist = sharedPlaylist;
            if (playlist != null) {
                // Kept separately because playlist may be set to null below, while the error
                // broadcasts still need the ID.
                final String playlistId = playlist.id;

                // Each resource ID is 0 when the intent lacks it.
                int filesResId = i.getIntExtra(_EXTRA_FILES_RES_ID, 0);
                int titlesResId = i.getIntExtra(_EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = i.getIntExtra(_EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = i.getIntExtra(_EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = i.getStringExtra(_EXTRA_FILENAME);
                // Also true for a null filename, in which case savePlaylist reports ERROR_SAVING.
                boolean saveAfter = !"".equals(filename)
                    && i.getBooleanExtra(_EXTRA_SAVE_AFTER_EXPANDING, false);

                // Checked before any resources are read, so a cancel that arrived in time skips
                // the build entirely.
                if (cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    playlist = null;
                }
                if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new PlaylistBuilder(
                            playlist.id, playlist.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(
                                descriptionsResId);
                            String[] trackTypes = resources.getStringArray(
                                trackTypesResId);
                            // The builder starts with only the ID and title, so the remaining
                            // metadata is copied over from the current playlist before the tracks
                            // from the four resource arrays are added.
                            expander.description = playlist.description;
                            expander.author = playlist.author;
                            expander.link = playlist.link;
                            expander.imageUrl = playlist.imageUrl;

                            playlist = expander.addTracks(
                                files, titles, descriptions,
                                trackTypes).build();
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                }
                // Checked after the build, because a cancel from the main thread can mark the
                // builder while addTracks or build runs on this thread.
                if (expander != null && expander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    updateStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist before sharedPlaylist is
                    // replaced below.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent bi = new Intent();
                        bi.setAction(ACTION_PLAYLIST_EXPANDED);
                        bi.addCategory(Intent.CATEGORY_DEFAULT);
                        sharedPlaylist = playlist;
                        bi.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(bi);
                    }
                    // The save runs only after the expanded playlist has been stored and
                    // broadcast, and it reports its own result through savePlaylist's broadcasts.
                    if (saveAfter) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                // Broadcast Intent to indicate the failure.
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
		} else if (_ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand().
		}
	}
}
