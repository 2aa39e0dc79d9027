/*
 * Loads, expands and saves a podcast playlist on an IntentService worker thread, driven by action
 * intents, and reports each outcome through in-app local broadcasts. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so the static query
 * helpers can report progress without a reference to the service. The loaded or expanded playlist
 * lives in a static field that expand and save both read, so a load or setCurrentPlaylist must
 * come before them. Cancellation arrives through onStartCommand, which flags the running loader or
 * builder straight away, and onDestroy does the same for work still pending.
 */
package com.mivorio.dev381207.app648057;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast30265_PlaylistManager extends IntentService {
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel the work; each load or save replaces the loader.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * Set only by a cancel intent and never cleared, so after a cancel this service instance
     * reports later loads as cancelled.
     */
    private volatile boolean cancelRequested;
    /**
     * Mirrors the last value passed to setStatus; broadcasts copy it into EXTRA_STATUS as the
     * reason.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist outlives this service instance and is shared with other classes in
     * the same process.
     */
    private static Playlist currentPlaylist;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Podcast30265_PlaylistManager() {
		super("Podcast30265_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so any file that loads without
	 * error is accepted.
	 */
	static Intent createLoadIntent(Context context, String filesResName) {
		Intent intent = new Intent(Podcast30265_PlaylistManager.ACTION_LOAD, null, context, Podcast30265_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filesResName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null on cancel, loader failure, staleness or an exception; on cancel or failure it
	 * returns early and leaves the status as the caller set it.
	 */
	private Playlist loadPlaylist(String filesResName, long maxAgeMillis) {
		Playlist result = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		if(playlistLoader != null)
		try {
            // The time is taken before the load, so time spent reading does not count toward the
            // playlist's age.
            long now = System.currentTimeMillis();

            playlistLoader.load(this, filesResName);

            if (playlistLoader.isCancelled() || playlistLoader.isFailed())
				return result;
			
			// Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now, age
			// exceeds the limit, so the status is STALE and null is returned; a timestamp later
			// than now gives a negative age, which is also stale.
			long age = now - playlistLoader.timestamp;
			if((maxAgeMillis > 0) && (age < 0 || age > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
			} else {
			    result = playlistLoader.getPlaylist(this);
			    setStatus(PlaylistStatus.FRESH);
			    // AudioService hears of the playlist before onHandleIntent sends the loaded
			    // broadcast.
			    AudioService.onPlaylistLoaded(result);
			}
		} catch (FileNotFoundException e1) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return result;
	}

	/**
	 * Reads the persisted status, so any context can call it; it gives UNKNOWN when no status has
	 * been stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains(PREFS_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets callers supply the playlist that ACTION_EXPAND and ACTION_SAVE work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Succeeds only with a non-null playlist and a non-empty filename. Every other path, including
     * an IOException, falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if(playlistLoader == null)
                return;
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // build an intent
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(intent);

                // Returning here skips the error status and broadcast below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

	/**
	 * commit() writes synchronously, so a getStatus call made right after this returns sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(PREFS_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

    /**
     * Sends the current status field, so callers must call setStatus before this.
     */
    private void broadcastError(String filename, String playlistId) {
        // build an intent
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);
    }

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status, not the field, so they work without a running
	 * service.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Obtained before any intent is handled, since every result is reported through this
		// manager.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while the status is SAVING; otherwise a pending or running load
		// is marked cancelled.
		if(status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())){
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending())){
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding is true for the whole load.
                setStatus(PlaylistStatus.LOADING);
				String filesResName = intent.getStringExtra(EXTRA_FILENAME);
				// The 24-hour default (24*60*60*1000 = 86,400,000 ms) applies only when the extra
				// is absent; createLoadIntent always sends 0.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if(filesResName != null && !"".equals(filesResName)) {
					Playlist playlist = loadPlaylist(filesResName, maxAgeMillisecs);
					// Success needs no cancel request and neither the loader nor any builder left
					// from an earlier expand in this instance to be cancelled.
					if(!this.cancelRequested && (this.playlistLoader == null || !playlistLoader.isCancelled()) && (this.playlistBuilder == null || !this.playlistBuilder.isCancelled())) {
                        if(playlist != null) {
                            if(playlist != null) {

                                // build an intent
                                Intent playlistLoadedIntent = new Intent();
                                playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is set before the broadcast, so receivers can
                                // read it through getCurrentPlaylist.
                                currentPlaylist = playlist;
                                playlistLoadedIntent.putExtra(EXTRA_FILENAME, filesResName);
                                playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcastManager.sendBroadcast(playlistLoadedIntent);
                            }
                        } else {
                            // build an intent
                            Intent playlistNotLoadedIntent = new Intent();
                            playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why, for example STALE or NOT_FOUND.
                            playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filesResName);

                            broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                        }
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filesResName, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filesResName, null);
				}
			} else if(ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Rebuilds the current playlist's tracks from four string-array resources while
                // keeping its id, title and other details.
                Playlist sourcePlaylist = currentPlaylist;
                if(sourcePlaylist != null) {
                    Playlist playlist = sourcePlaylist;
                    String playlistId = playlist.id;
                    // Resource ids default to 0 when the extra is absent.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0x0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0x0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0x0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0x0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, since "".equals(null) is false;
                    // savePlaylist then records ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if(cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        playlist = null;
                    } else if(playlist != null) {
                        Resources resources = getResources();
                        if(resources != null) {
                            playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if(playlistBuilder != null) {
                                // The four arrays go to addTracks together; Playlist decides how
                                // their entries are matched.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistBuilder.author = playlist.author;
                                playlistBuilder.imageUrl = playlist.imageUrl;
                                playlistBuilder.description = playlist.description;
                                playlistBuilder.link = playlist.link;
                                playlist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            } else
                                playlist = null;
                        } else
                            playlist = null;
                    } else
                        playlist = null;

                    // Cancellation is checked after building, because onStartCommand may cancel
                    // the builder while addTracks runs.
                    if(this.playlistBuilder != null && this.playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if(playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast and before any save.
                        AudioService.onPlaylistExpanded(playlist);
                        if(playlist != null) {
                            // build an intent
                            Intent intent1 = new Intent();
                            intent1.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intent1.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing currentPlaylist means a later ACTION_SAVE writes the
                            // expanded tracks.
                            currentPlaylist = playlist;
                            intent1.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(intent1);
                        }
                        // Saving runs on the same worker thread, so the next queued intent waits
                        // until it finishes.
                        if(saveAfterExpanding)
                            savePlaylist(playlist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
			} else if(ACTION_SAVE.equals(action)) {
                // Marks the save as started at once; savePlaylist sets SAVING again only if its
                // inputs pass the check.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the static playlist holds; if it is null, the result is
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if(ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
            final String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
                cancelRequested = true;
                if(playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if(playlistBuilder != null)
                    playlistBuilder.cancel();
                stopSelf();
            }
		}
		// The superclass queues the intent for onHandleIntent; a cancel intent is still queued
		// there and does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

    /**
     * Actions and broadcasts share ACTION_PREFIX while extras use EXTRA_PREFIX, so senders and
     * receivers must use these constants, not literal strings.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev381207.app648057.Podcast30265.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev381207.app648057.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	/**
	 * The preferences file shared by setStatus and getStatus; the PREFS_STATUS key holds the enum
	 * name.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev381207.app648057.Podcast30265.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
}
