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
 * Runs each queued intent on one worker thread, one at a time. Every status change is persisted to
 * shared preferences so other components can read it through getStatus() without binding to the
 * service.
 */
public class Podcast30505_PlaylistManager extends IntentService {

	
	// Broadcast action notifying that a playlist has been loaded
	static final String ACTION_BROADCAST_LOADED = "com.mivorio.dev381207.app648057.Podcast30505.PlaylistManager.broadcast.PLAYLIST_LOADED";
	// Broadcast action notifying that a playlist has not been loaded
	static final String ACTION_BROADCAST_NOT_LOADED = "com.mivorio.dev381207.app648057.Podcast30505.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	// Broadcast action notifying that a playlist has been saved
	static final String ACTION_BROADCAST_SAVED = "com.mivorio.dev381207.app648057.Podcast30505.PlaylistManager.broadcast.PLAYLIST_SAVED";
	// Broadcast action notifying that a playlist has been expanded
	static final String ACTION_BROADCAST_EXPANDED = "com.mivorio.dev381207.app648057.Podcast30505.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	// Broadcast action notifying that an error occurred
	static final String ACTION_BROADCAST_ERROR = "com.mivorio.dev381207.app648057.Podcast30505.PlaylistManager.broadcast.ERROR";
	// Prefix for intent actions
	static final String PREFIX = "com.mivorio.dev381207.app648057.Podcast30505.PlaylistManager.";
	// Action to load a playlist
	static final String ACTION_LOAD = PREFIX + "action.LOAD";
	// Action to expand a playlist
	static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	// Action to save a playlist
	static final String ACTION_SAVE = PREFIX + "action.SAVE";
	// Action to cancel loading, expanding, or saving a playlist
	static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	// Extra key name for playlist file name
	static final String EXTRA_FILENAME = "com.mivorio.dev381207.app648057.PlaylistManager.extra.FILENAME";
	// Extra key name for playlist status
	static final String EXTRA_STATUS = "com.mivorio.dev381207.app648057.PlaylistManager.extra.STATUS";
	// Extra key name for playlist id 
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev381207.app648057.PlaylistManager.extra.PLAYLIST_ID";
	// Extra key name for whether a playlist should be saved after expanding
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev381207.app648057.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	// Extra key name for the maximum file age (if used, only allow the loading op to succeed
	// if the max age is zero or less or if the file age is between zero and the max)
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev381207.app648057.PlaylistManager.extra.MAX_AGE_MILLISECS";
	// Extra key name for file res id (expanding)
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev381207.app648057.PlaylistManager.extra.FILES_RES_ID";
	// Extra key name for titles res id (expanding)
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev381207.app648057.PlaylistManager.extra.TITLES_RES_ID";
	// Extra key name for desc. res id (expanding)
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev381207.app648057.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	// Extra key name for track types res id (expanding)
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev381207.app648057.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	// Default maximum file age in milliseconds (24 hours)
	static final long MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;
	// Shared pref file name
	static final String SHARED_PREF_FILENAME = "com.mivorio.dev381207.app648057.Podcast30505.PlaylistManager";
	// Pref key for status code of an operation
	static final String PREF_KEY_STATUS = "STATUS";
	// Stored loaded playlist
	private static Playlist loadedPlaylist;
	/**
	 * These four fields are written by onStartCommand() and onDestroy() on the main thread and
	 * read by the worker thread in onHandleIntent(), hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Assigned in onCreate(), which runs before any intent is handled, so every broadcast below
	 * sees it set.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * Creates an Intent to Load a playlist
	 * @param context A context
	 * @param playlistFileName A playlist file name
	 * @return An Intent to Load a playlist
	 */
	static Intent createLoadIntent(Context context, String playlistFileName) {
		
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Podcast30505_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, playlistFileName);
		// Zero disables the age check, so this load is never rejected as STALE. Without this
		// extra, onHandleIntent() falls back to the 24-hour default.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}
	
	/**
	 * Gets the status of the playlist manager in the given context
	 * @param context A context
	 * @return The playlist manager status
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {

		// Returns UNKNOWN when no operation has stored a status yet. A stored name that matches no
		// PlaylistStatus constant makes valueOf() throw IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_FILENAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains(PREF_KEY_STATUS))
			status = PlaylistStatus.valueOf(sharedPrefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	} // end static getStatus(ContextWrapper)
	
	/**
	 * Gets the prefix that the manager uses for its actions
	 * @return The prefix that the manager uses for its actions
	 */
	public static String getPrefix() {
		return PREFIX;
	}
	
	/**
	 * Gets the currently loaded playlist
	 * @return The currently loaded playlist
	 */
	static Playlist getLoadedPlaylist() {
		// Static, so the playlist outlives each service instance and is shared with callers in the
		// same process.
		return loadedPlaylist;
		}
	
	/**
	 * Sets the currently loaded playlist
	 * @param playlist A playlist
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
		}
	
	/**
	 * Gets whether the playlist manager is expanding a playlist
	 * @param context A context
	 * @return Whether the playlist manager is expanding a playlist
	 */
	static boolean isExpanding(ContextWrapper context) {
		
		return getStatus(context) == PlaylistStatus.EXPANDING;
		}
	
	/**
	 * Gets whether the playlist manager is loading or expanding a playlist
	 * @param context A context
	 * @return Whether the playlist manager is loading or expanding a playlist
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {

		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
		}
	
	/**
	 * Gets whether the playlist manager is saving or expanding a playlist
	 * @param context A context
	 * @return Whether the playlist manager is saving or expanding a playlist
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {

		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
		}
	
	/**
	 * Standard constructor
	 */
	public Podcast30505_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Podcast30505_PlaylistManager");
	}
	
	/**
	 * Loads a playlist from a file
	 * @param fileName The name of the file
	 * @param maxAgeMilliseconds If greater than zero and the difference between the
	 * file's modified datetime and the current datetime (in milliseconds) is less
	 * than zero or greater than this max, then the playlist is not loaded. Otherwise
	 * the method always attempts to load the playlist.
	 * @return A playlist if loaded or null if not
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) {
		
		Playlist loadedPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is captured before load() runs. A file whose modified time is later
				// than this gives a negative diff and counts as STALE when a max age applies.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				// A cancelled or failed load that throws nothing returns null and leaves the
				// status unchanged.
				if (!loader.isCancelled() && !loader.isFailed()) {
					// Example: a file modified 2 hours ago gives diff = 7,200,000, which is
					// accepted under the 86,400,000 default. At 25 hours it is STALE.
					long diff = now - loader.timestamp;
					if (maxAgeMilliseconds <= 0 || (diff >= 0 && diff <= maxAgeMilliseconds)) {
						loadedPlaylist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// This method does not store the result in the static field. The
						// ACTION_LOAD branch does that, and only when the load was not cancelled.
						AudioService.onPlaylistLoaded(loadedPlaylist);
						}
					else {
						setStatus(PlaylistStatus.STALE);
						}
					}
				}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		return loadedPlaylist;
		}
	
	/**
	 * Saves a playlist to a file
	 * @param playlist A playlist
	 * @param fileName The name of the file
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		// A null playlist, or a null or empty file name, reports ERROR_SAVING plus an error
		// broadcast instead of writing.
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Reuses the loader field, so a cancel from onStartCommand() also reaches a save in
			// progress.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_BROADCAST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(broadcastIntent);
					}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
					}
				}
			}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			}
		}
	
	@Override
    public void onCreate() {
		super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
	
	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left alone, so destroying the service does not
		// cancel a write.
		if (status != PlaylistStatus.SAVING &&
			loader != null &&
			(loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
		}
	
	/**
	 * Stores the status of an operation
	 * @param newStatus The new status
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field is set first because broadcastError() reads it. commit() writes synchronously,
		// so getStatus() sees the new value once this returns.
		status = newStatus;
		SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREF_FILENAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor prefEditor = sharedPrefs.edit();
			if (prefEditor != null) {
				String prefValue = newStatus.name();
				prefEditor.putString(PREF_KEY_STATUS, prefValue);
				prefEditor.commit();
				}
			}
		}
	
	/**
	 * Publishes a broadcast that an error has occurred
	 * @param fileName The playlist file name for which the error occurred (if any, pass null otherwise)
	 * @param playlistID The ID of the playlist for which the error occurred (if any, pass null otherwise)
	 */
	private void broadcastError(String fileName, String playlistID) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the status before calling this, so receivers get the cause of the error.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistID != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		broadcastManager.sendBroadcast(broadcastIntent);
		}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Handle the intent based on its action
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Persisted before the file name is checked, so isLoadingOrExpanding() reports
				// true for the whole operation.
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
				Playlist loadedPlaylist = null;
				if (fileName != null && !"".equals(fileName)) {
					loadedPlaylist = loadPlaylist(fileName, maxAgeMilliseconds);
					// Cancellation wins over a result: a playlist loaded just before a cancel is
					// dropped and never stored. The cancelled flag is never reset in this
					// instance.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
						}
					else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_BROADCAST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so receivers can read it through
							// getLoadedPlaylist().
							Podcast30505_PlaylistManager.loadedPlaylist = loadedPlaylist;
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
					else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_BROADCAST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries STALE, NOT_FOUND or ERROR_LOADING so receivers can tell why
						// nothing was loaded.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					}
				}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				// Expanding works only on a playlist already stored by an earlier load.
				Playlist loadedPlaylist = Podcast30505_PlaylistManager.loadedPlaylist;
				if (loadedPlaylist != null) {
					String id = loadedPlaylist.id;
					// All four resource ids are required. A missing extra leaves 0, for which
					// getStringArray() throws Resources.NotFoundException.
					int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					boolean saveAfterExpand = false;
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this check. The later save then rejects it with
					// ERROR_SAVING.
					if (!"".equals(fileName))
						saveAfterExpand = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						}
					else if (loadedPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Kept in a field so onStartCommand() and onDestroy() can cancel it.
							expander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.title);
							if (expander != null) {
								String[] filePaths = resources.getStringArray(filesResID);
								String[] trackTitles = resources.getStringArray(titlesResID);
								String[] trackDescriptions = resources.getStringArray(descriptionsResID);
								String[] trackTypes = resources.getStringArray(trackTypesResID);
								expander.author = loadedPlaylist.author;
								expander.imageUrl = loadedPlaylist.imageUrl;
								expander.description = loadedPlaylist.description;
								expander.link = loadedPlaylist.link;
								expandedPlaylist = expander.addTracks(filePaths, trackTitles, trackDescriptions, trackTypes).build();
								}
							} // end if(resources != null)
						} // end if(loadedPlaylist != null)
					// A cancelled expander takes precedence over any playlist it returned.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist. The static field is replaced
						// with it just below.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_BROADCAST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Podcast30505_PlaylistManager.loadedPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
							}
						// Runs after the EXPANDED broadcast, so the status then moves on to SAVING
						// and then SAVED or ERROR_SAVING.
						if (saveAfterExpand)
							savePlaylist(expandedPlaylist, fileName);
						}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
						}
					}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					}
				}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = Podcast30505_PlaylistManager.loadedPlaylist;
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, fileName);
				}
			else if (ACTION_CANCEL.equals(action)) {
				// Can't actually do anything here, because we'll be processing this in
				// a separate thread. To actually cancel the ops., need to cancel in
				// service's onStartCommand().
				}
			} // end if(intent != null)
		}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancelling happens here on the main thread because onHandleIntent() would only see the
		// CANCEL intent after the running operation finished.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			// stopSelf() without a start id stops the service even with intents still queued.
			stopSelf();
			}
		// The CANCEL intent is still queued, and onHandleIntent() ignores it.
		return super.onStartCommand(intent, flags, startId);
		}
	
}
