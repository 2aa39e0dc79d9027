package com.mivorio.dev381207.app648057;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An asynchronous {@link IntentService} for handling the loading, expanding, and saving of our playlist file.
 *
 */
public class Podcast30506_PlaylistManager extends IntentService {
	/**
	 * The broadcast intent emitted when the playlist is loaded
	 * Extras are:
	 *     EXTRA_FILENAME - filename (full path) loaded
	 *     EXTRA_PLAYLIST_ID - the ID of the playlist in the file
	 */
	static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev381207.app648057.Podcast30506.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Sent after a load that was not cancelled but still produced no playlist, for example when
	 * the file is stale or missing. It carries EXTRA_STATUS and EXTRA_FILENAME.
	 */
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev381207.app648057.Podcast30506.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * The broadcast intent emitted when the loaded playlist is expanded
	 * Extras are:
	 *     EXTRA_PLAYLIST_ID - the ID of the playlist in the file
	 */
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev381207.app648057.Podcast30506.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * The broadcast intent emitted when the loaded playlist is saved
	 * Extras are:
	 *     EXTRA_FILENAME - filename (full path) saved
	 */
	static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev381207.app648057.Podcast30506.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/**
	 *  The broadcast sent to report when the playlist is in an error state
	 *  Extras are:
	 *      EXTRA_STATUS - the PlaylistStatus describing the error state
	 *      EXTRA_FILENAME - the filename that was being operated on (if any)
	 *      EXTRA_PLAYLIST_ID - the ID of the loaded playlist (if any)
	 */
	static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev381207.app648057.Podcast30506.PlaylistManager.broadcast.ERROR";

	/**
	 * Broadcast intent extras
	 */
	static final String EXTRA_STATUS = "com.mivorio.dev381207.app648057.PlaylistManager.extra.STATUS";
	// EXTRA_FILENAME is the playlist file to read from, or to write to
	static final String EXTRA_FILENAME = "com.mivorio.dev381207.app648057.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev381207.app648057.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Intent actions for the service to handle
	 */
	// LOAD - to load a playlist
	static final String ACTION_LOAD = "com.mivorio.dev381207.app648057.Podcast30506.PlaylistManager.action.LOAD";

	// EXPAND - to expand a playlist
	static final String ACTION_EXPAND = "com.mivorio.dev381207.app648057.Podcast30506.PlaylistManager.action.EXPAND";

	// SAVE - to save a playlist
	static final String ACTION_SAVE = "com.mivorio.dev381207.app648057.Podcast30506.PlaylistManager.action.SAVE";

	// CANCEL - to cancel current loading or expansion
	static final String ACTION_CANCEL = "com.mivorio.dev381207.app648057.Podcast30506.PlaylistManager.action.CANCEL";

	/**
	 * Intent extras
	 */
	// EXTRA_MAX_AGE_MILLISECS is the maximum age of the playlist (if previously loaded from same file)
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev381207.app648057.PlaylistManager.extra.MAX_AGE_MILLISECS";
	// EXTRA_FILES_RES_ID, EXTRA_TITLES_RES_ID, EXTRA_DESCRIPTIONS_RES_ID, and EXTRA_TRACK_TYPES_RES_ID are for expanding
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev381207.app648057.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev381207.app648057.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev381207.app648057.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev381207.app648057.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	// EXTRA_SAVE_AFTER_EXPANDING allows expanding and saving to the same file
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev381207.app648057.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// the cancelled flag allows either loading or expanding to be cancelled
	private volatile boolean cancelled;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Holds the status last passed to setStatus. broadcastError reads its name from here, so the
	 * status must be set before an error is broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	
	// the currently loaded playlist (there can only ever be one)
	private static Playlist loadedPlaylist;

	/**
	 * A max age of 0 switches off the staleness check in loadPlaylist. An intent without this
	 * extra would fall back to one day (86400000 ms).
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast30506_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}
	
	public Podcast30506_PlaylistManager() {
		super("Podcast30506_PlaylistManager");
	}

	/**
	 * Returns null if the load was cancelled or stopped, or the file is stale, missing or
	 * unreadable. The status is set for stale, fresh, not found and I/O errors, but a cancel or
	 * stop leaves it untouched.
	 */
	private Playlist loadPlaylist(final String playlistFilename, final long maxAgeMillisecs) {
		Playlist loadedPlaylist = null;
		try {
			loader = new Playlist.PlaylistLoader();
			if (loader != null) {
				// The time is taken before load(), so the age is measured from the request rather
				// than from when reading ended.
				final long now = System.currentTimeMillis();
				loader.load(this, playlistFilename);
				if (loader.isCancelled() || loader.isFailed()) {
					return loadedPlaylist; // loading was cancelled, stopped or failed
				}
				// For example, now 1,000,000 and a loader timestamp of 900,000 give an age of
				// 100,000 ms, which counts as stale against a max age of 60,000.
				final long age = now - loader.timestamp;
				// A max age of 0 or less skips this check. A negative age, meaning a timestamp in
				// the future, always counts as stale.
				if ((maxAgeMillisecs > 0L) && ((age < 0L) || (age > maxAgeMillisecs))) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				loadedPlaylist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				
				// AudioService is told only about a fresh playlist, and before the LOADED
				// broadcast goes out.
				AudioService.onPlaylistLoaded(loadedPlaylist);
				
				return loadedPlaylist;
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return loadedPlaylist;
	}
	
	private static final String PLAYLIST_MANAGER = "com.mivorio.dev381207.app648057.Podcast30506.PlaylistManager";
	private static final String PLAYLIST_MANAGER_STATUS = "STATUS";
	
	/**
	 * Reads the status that setStatus persisted, so other components can query it. Returns UNKNOWN
	 * if nothing has been written yet. valueOf throws if the stored string is not a PlaylistStatus
	 * name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER, MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains(PLAYLIST_MANAGER_STATUS)))
			playlistStatus = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name()));
		return playlistStatus;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return ((playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return ((playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING));
	}

	public static String getPrefix() {
		return PLAYLIST_MANAGER + ".";
	}

	/**
	 * Replaces the shared playlist that ACTION_EXPAND and ACTION_SAVE work on.
	 */
	static void setLoadedPlaylist(Playlist pl) {
		loadedPlaylist = pl;
	}

	/**
	 * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an error
	 * broadcast. Success returns early, so the error path below runs only on failure or an
	 * IOException.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// This reuses the loader field that onDestroy inspects. The SAVING status set just
			// before keeps onDestroy from stopping the write.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			        broadcast.putExtra(EXTRA_FILENAME, filename);
			        broadcastManager.sendBroadcast(broadcast);
			        return;
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit() writes synchronously, so the static getters see the new status as soon as this
	 * returns.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;
		final SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MANAGER_STATUS, playlistStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Filename and playlist ID are added only when they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// The loader is stopped only while it is reading or parsing and no save is under way. The
		// expander is cancelled only while it is building or adding tracks.
		if ((status != PlaylistStatus.SAVING) && (loader != null) &&
			((loader.isRunning()) || (loader.isPending()))) // if the loader is currently in read mode (reading from the playlist file)
			loader.state = Playlist.PlaylistLoader.LoaderState.STOPPING; // then tell it to stop reading and terminate
		if ((expander != null) &&
			((expander.isRunning()) || (expander.isPending())))
			expander.cancel();
		super.onDestroy();
	}

	/**
	 * (non-Javadoc) {@link android.app.IntentService}
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// the maximum age of the playlist (throw it out if it's too old)
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
					
				if((playlistFilename == null) || "".equals(playlistFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				} else {
					final Playlist loadedPlaylist = loadPlaylist(playlistFilename, maxAgeMillisecs);
					// Cancellation wins over a result. Even if a playlist came back, a cancel flag
					// or a cancelled loader or expander reports CANCELLED_LOADING.
					if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					} else if (loadedPlaylist == null) {
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				        broadcast.putExtra(EXTRA_STATUS, status.name());
				        broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
				        broadcastManager.sendBroadcast(broadcast);
					} else {
					    if (loadedPlaylist != null) {
						    Intent broadcast = new Intent();
					        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					        // The shared playlist is replaced only on success, and before the
					        // broadcast, so receivers can read it through getLoadedPlaylist.
					        Podcast30506_PlaylistManager.loadedPlaylist = loadedPlaylist;
					        broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
					        broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
					    }
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expands the playlist loaded earlier. If none is loaded, this action ends in
				// ERROR_EXPANDING with neither a filename nor an ID.
				final Playlist playlistToExpand = loadedPlaylist;
				if (playlistToExpand != null) {
					Playlist expandedPlaylist = null;
					final String playlistId = playlistToExpand.id;
					// All four IDs must name string-array resources. An ID of 0 matches no
					// resource, and getStringArray throws for it.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check. A save with no filename then ends in
					// ERROR_SAVING inside savePlaylist.
					final boolean saveAfterExpanding = (!"".equals(filename)) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
					} else {
						if (playlistToExpand != null) {
							Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);
								if (expander != null) {
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);
									// copy the old playlist's channel details to the new (expanded) playlist
									expander.author = playlistToExpand.author;
									expander.imageUrl = playlistToExpand.imageUrl;
									expander.description = playlistToExpand.description;
									expander.link = playlistToExpand.link;
									expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// Cancellation is checked before the null result, so a cancelled build reports
					// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the expanded playlist. The shared
						// playlist is swapped for the expanded one only afterwards.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null) {
						    final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					        loadedPlaylist = expandedPlaylist;
					        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// Saving runs after the EXPANDED broadcast, so the status then moves on to
						// SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whichever playlist is currently shared, loaded or expanded. If none is
				// shared, the result is ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlistToSave = loadedPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here because onHandleIntent may still be busy with an earlier intent
		// on the worker thread, while queued intents wait their turn.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.STOPPING;
			if (expander != null)
				expander.cancel();
			// Stopping the service also runs onDestroy, which stops the loader and the expander
			// again.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
