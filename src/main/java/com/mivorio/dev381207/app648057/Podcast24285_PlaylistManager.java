package com.mivorio.dev381207.app648057;

import android.app.AlarmManager;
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
 * Service to load, expand and save playlists outside the main UI thread. Broadcasts {@link android.content.Intent}s for status reporting.
 * 
 */
public class Podcast24285_PlaylistManager extends IntentService {

	// Bundle flag
	private static final String EXTRA_FILENAME = "com.mivorio.dev381207.app648057.PlaylistManager.extra.FILENAME";
	
	/**
	 * These four extras name string array resources read during expansion; each is 0 when the
	 * extra is absent.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev381207.app648057.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev381207.app648057.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev381207.app648057.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev381207.app648057.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Saving after expansion is skipped when the filename is the empty string, whatever this flag
	 * says.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev381207.app648057.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
		
	/**
	 * A max age of 0 or less accepts a file of any age. When this extra is absent, ACTION_LOAD
	 * uses one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev381207.app648057.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	// Playlist ID
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev381207.app648057.PlaylistManager.extra.PLAYLIST_ID";
	
	// For error Intents
	private static final String EXTRA_STATUS = "com.mivorio.dev381207.app648057.PlaylistManager.extra.STATUS";
	
	// Actions
	private static final String ACTION_PREFIX = "com.mivorio.dev381207.app648057.Podcast24285.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	// Broadcasts
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	
	/** Name of private shared preferences file */
	private static final String PREF_NAME = "com.mivorio.dev381207.app648057.Podcast24285.PlaylistManager";
	
	/**
	 * The status is stored by enum name and read back with valueOf, so renaming a PlaylistStatus
	 * constant makes a stored old name throw.
	 */
	private static final String PREF_STATUS = "STATUS";
	
	// Handle to local broadcast manager
	private LocalBroadcastManager broadcastManager;
	// Status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Current playlist
	private static Playlist currentPlaylist;
	
	// Worker instances
	private volatile PlaylistLoader storage;	
	/**
	 * Assigned on the worker thread and flagged for cancellation from the main thread in
	 * onStartCommand and onDestroy, hence volatile.
	 */
	private volatile PlaylistBuilder expander;
	/**
	 * Once set by ACTION_CANCEL it is never reset, so later intents on this instance see it as
	 * cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Get current playlist.
	 * 
	 * @return Playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Set current playlist.
	 * 
	 * @param playlist Playlist
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Get the prefix shared by this service's actions and broadcasts.
	 * 
	 * @return Action prefix
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Get PlaylistManager's current status.
	 * 
	 * @param context Context used to get SharedPreference file
	 * @return Current PlaylistManagerstatus
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		// Stays UNKNOWN when no status has ever been stored.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	
	/**
	 * Check if PlaylistManager is expanding a Playlist.
	 * 
	 * @param context Context used to get SharedPreference file
	 * @return true if PlaylistManager is expanding a Playlist, false otherwise
	 */
	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus current = getStatus(context);
		return current == PlaylistStatus.EXPANDING;		
	}
	
	/**
	 * Check if PlaylistManager is loading a Playlist.
	 * 
	 * @param context Context used to get SharedPreference file
	 * @return true if PlaylistManager is loading or expanding a Playlist, false otherwise
	 */	
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus current = getStatus(context);
		return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Check if PlaylistManager is saving a Playlist.
	 * 
	 * @param context Context used to get SharedPreference file
	 * @return true if PlaylistManager is saving or expanding a Playlist, false otherwise
	 */
	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus current = getStatus(context);
		return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;		
	}

	/**
	 * Create an Intent for loading a Playlist.
	 * 
	 * @param context Context in which the Intent is created
	 * @param filename Name of source file to read from
	 * @return Resulting Intent
	 */
	static Intent newLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast24285_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// With a max age of 0 the file timestamp is not checked, so a load through this intent
		// never becomes STALE.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}
	
	/**
	 * Load a Playlist from disk
	 * @param filename	Name of file to load from
	 * @param maxAgeMilliSecs	Client's max age setting, used to calculate max timetamp age of file to load
	 * @return	Playlist read from file (may be null)
	 */	
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
		Playlist result = null;	
		storage = new PlaylistLoader();
		if (storage != null) {
			try {
				// Age is measured from when loading began. Example: start 10,000 ms, lastModified
				// 4,000 gives an age of 6,000, which is STALE if the max age is 5,000.
				final long playlistLoadStartTime = System.currentTimeMillis();
				storage.load(this, filename);
				// On cancel or failure the status is left as the caller set it and null is
				// returned.
				if ( ! storage.isCancelled() && ! storage.isFailed()) {
					final long fileAge = playlistLoadStartTime - storage.timestamp;
					// A negative age, meaning the file is newer than the start time, counts as
					// stale unless the max age is 0 or less.
					if (maxAgeMilliSecs <= 0 || (fileAge >= 0 && fileAge <= maxAgeMilliSecs)) {
						result = storage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Set new status and stashes it in shared preferences, which allows it to be obtained even if service is not actively running.
	 * @param newStatus New status
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		// The field is set first so broadcastError, called next on the same thread, reports the
		// new status.
		status = newStatus;
		final SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				// commit writes synchronously, so getStatus sees the new value as soon as this
				// returns.
				editor.commit();
			}	
		}
	}
	
	/**
	 * Save a Playlist to disk and set associated references and status.
	 * 
	 * @param playlist Playlist to be saved
	 * @param filename Destination file to write to
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist, or a null or empty filename, goes straight to ERROR_SAVING.
		if (playlist != null && filename != null && ! "".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			storage = new PlaylistLoader(playlist);
			if (storage == null) {
				return;
			}
			try {
				storage.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				// Returning here keeps the error status and broadcast below for failures only.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached both for invalid arguments and after an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Propagate error Intent with current status and optional filename string and playlist ID String.
	 * @param filename File name String to propagate (may be null)
	 * @param playlistID Playlist ID string to propagate (may be null)
	 */
	private void broadcastError(final String filename, final String playlistID) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status tells the receiver which operation failed and why.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	
	public Podcast24285_PlaylistManager() {
		super("Podcast24285_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	
	@Override
	public void onDestroy() {
		// A save in progress is not flagged, so the file write can finish. The expander is still
		// cancelled.
		if (status != PlaylistStatus.SAVING) { // otherwise allow save operation to complete even if onDestroy is called
			if (storage != null) {
				if (storage.isRunning() || storage.isPending()) {
					storage.state = LoaderState.CANCELLED; // flag to stop load/save
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel(); // set flag to stop expanding
			}
		}
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the intent carries no max age extra.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation arrives on the main thread during the load, so all three flags
					// are checked before reporting a result.
					if (! cancelled && (storage == null || ! storage.isCancelled()) && (expander == null || ! expander.isCancelled())) { // if cancelled while loading
						if (playlist != null) {
							if (playlist != null) {
								final Intent bintent = new Intent();
								bintent.setAction(BROADCAST_PLAYLIST_LOADED);
								bintent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								bintent.putExtra(EXTRA_FILENAME, filename);
								bintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(bintent);
							}
						} else {
							final Intent bintent = new Intent();
							bintent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							bintent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status gives the reason for the failure: STALE, NOT_FOUND,
							// ERROR_LOADING, or still LOADING if the loader was cancelled or
							// failed.
							bintent.putExtra(EXTRA_STATUS, status.name());
							bintent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(bintent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				String playlistID = null;
				if (playlist != null) {
					playlistID = playlist.id;
					final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int durationsResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					final boolean saveAfterExpand = ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expanded = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else
					if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// Stored in the field before expanding so onStartCommand and onDestroy
							// can cancel it.
							expander = new PlaylistBuilder(playlist.id, playlist.title);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResID);
								final String[] titles = resources.getStringArray(titlesResID);
								final String[] descriptions = resources.getStringArray(descriptionsResID);
								final String[] durations = resources.getStringArray(durationsResID);
								// Copy pre-expansion playlist values
								expander.author = playlist.author;
								expander.link = playlist.link;
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								// Expand current playlist
								expanded = expander.addTracks(files, titles, descriptions, durations).build();
							}
						}
					}

					// A cancelled expansion is reported as cancelled even if a result was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else {
						if (expanded != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is given the expanded playlist.
							// currentPlaylist is switched to the expanded one below.
							AudioService.onPlaylistExpanded(expanded);
							if (expanded != null) {
								final Intent bintent = new Intent();
								bintent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								bintent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expanded;
								bintent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
								broadcastManager.sendBroadcast(bintent);
							}
							if (saveAfterExpand) {
								savePlaylist(expanded, filename);
								return;
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistID);
							
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (playlist != null) {
					savePlaylist(playlist, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}					
			} else if (ACTION_CANCEL.equals(action)) {
				// All cancel actions are handled in onStartCommand
			}
		}
	}


	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startID) {
		if (intent != null) {
			// Handled here on the main thread because onHandleIntent runs intents one at a time,
			// so a queued cancel would only run after the current work is done.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (storage != null) {
					storage.state = LoaderState.CANCELLED; // flag to stop load/save
				}
				if (expander != null) {
					expander.cancel(); // set flag to stop expanding
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued by super. onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startID);
	}
}
