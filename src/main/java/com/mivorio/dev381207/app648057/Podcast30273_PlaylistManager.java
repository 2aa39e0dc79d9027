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
 * An IntentService that loads, expands and saves the shared current playlist one intent at a time
 * on a worker thread. It records each status change and announces results by local broadcast.
 */
public class Podcast30273_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.mivorio.dev381207.app648057.Podcast30273.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev381207.app648057.PlaylistManager.";
	private static final String PREFS_NAME = "com.mivorio.dev381207.app648057.Podcast30273.PlaylistManager";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";;
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID= EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RESID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RESID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RESID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RESID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	// Sent in the callback intent when an action completes. Can be used to determine
	// what the current playlist manager status is, but shouldn't be relied upon for very long
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * Written on the main thread by onStartCommand and onDestroy and read on the worker thread,
	 * hence volatile. The loader and expander fields below cross threads the same way.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	
	// The currently loaded playlist (static so can easily be accessed from anywhere)
	private static Playlist currentPlaylist;

	/**
	 * Create a new PlaylistManager intent to load the playlist from the
	 * filename specified.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast30273_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero turns off the age check in loadPlaylist, so a saved playlist is accepted however
		// old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

    public Podcast30273_PlaylistManager() {
        super("Podcast30273_PlaylistManager");
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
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
		// The cancel intent is still queued and reaches onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// savePlaylist reuses the loader field, so while saving the loader is left alone and only
		// a load is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
            // If we're not saving then we can cancel the loader on destruction
            // if it's still busy
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
		}

        // Cancel the expander on destruction
        if (expander != null && (expander.isRunning() || expander.isPending())) {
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
				
				// Load the playlist specified
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day: 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int
				// before being widened to long.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (filename == null || "".equals(filename)) {
					// Without a filename there is nothing to load
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

				// If the loader, expander or intent service was cancelled then set
				// the error status
				if (cancelled == true 
				     || (loader != null && loader.isCancelled()) 
				     || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist == null) {
                    // Notify listeners that we didn't load a playlist
                    final Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(Podcast30273_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(Podcast30273_PlaylistManager.EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(Podcast30273_PlaylistManager.EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
				}
                else {
					if (playlist != null) {
						// Notify listeners that a playlist has been loaded
						final Intent notifyIntent = new Intent();
						notifyIntent.setAction(Podcast30273_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
						notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced only after a successful load.
						currentPlaylist = playlist;
						notifyIntent.putExtra(Podcast30273_PlaylistManager.EXTRA_FILENAME, filename);
						notifyIntent.putExtra(Podcast30273_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(notifyIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expand the current playlist
				final Playlist playlist = getCurrentPlaylist();
				Playlist expandedPlaylist = null;
				
				String playlistId = null;
				boolean saveAfterExpand = false;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				String filename = null;
				if (playlist != null) {
					playlistId = playlist.id;
					filesResId = intent.getIntExtra(EXTRA_FILES_RESID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null one does not, and savePlaylist
					// then reports ERROR_SAVING.
					saveAfterExpand = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				else {
					// There is no playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				// If the intent service was cancelled then set the error status
				if (cancelled == true) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
				}
				else if (playlist != null) {
					final Resources res = getResources();
					if (res != null) {
                        expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                        if (expander != null) {
                            String[] filenames = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            // Add the data to the expander and use that to expand the playlist
                            expander.author = playlist.author;
                            expander.imageUrl = playlist.imageUrl;
                            expander.description = playlist.description;
                            expander.link = playlist.link;
                            expandedPlaylist = (expander.addTracks(filenames,
                                                                    titles,
                                                                    descriptions,
                                                                    trackTypes)).build();


                        }
					}
				}

				// If the expander was cancelled then set the error status
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// Let the audio service know that the playlist has been expanded
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					if (expandedPlaylist != null) {
						// Notify listeners that a playlist has been expanded
						final Intent notifier = new Intent();
						notifier.setAction(Podcast30273_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
						notifier.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						notifier.putExtra(Podcast30273_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(notifier);
					}
					
					// Save the playlist?
					if (saveAfterExpand) {
						// Runs in the same worker pass, so status moves from EXPANDED to SAVING
						// and then SAVED or ERROR_SAVING, and the saved broadcast follows the
						// expanded one.
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// A null current playlist or a null or empty filename ends in ERROR_SAVING and an
				// error broadcast.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Loads a playlist from file. If maxAgeMillis is positive, playlists older than
	 * that are considered stale and aren't returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		// Create a playlist loader and use that to load the playlist from file
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so time spent reading the file does not add to the
				// playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// Only return the playlist if the loader didn't fail or wasn't cancelled.
				if ((loader.isCancelled() == false) && (loader.isFailed() == false)) {
					long deltaMillis = now - loader.timestamp;
					// A max age of zero or less accepts any age. Otherwise the age must lie in [0,
					// maxAgeMillis]. With now = 10,000, timestamp 9,000 and max 500, the age is
					// 1,000, so the playlist is STALE. A timestamp later than now also counts as
					// stale.
					if (maxAgeMillis <= 0 || (deltaMillis >=0 && deltaMillis <= maxAgeMillis)) {
					    playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Let the audio service know that the playlist has been loaded
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						// If the playlist is too old then consider it 'stale'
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
		return playlist;
	}
	
	/**
	 * Writes the playlist to filename and broadcasts BROADCAST_PLAYLIST_SAVED. A null playlist, a
	 * null or empty filename or an IOException all fall through to ERROR_SAVING and an error
	 * broadcast; success returns early to skip it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !("".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// Status is SAVING by now, so onDestroy leaves this loader alone.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try 
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// Notify listeners that a playlist has been saved
					final Intent notifier = new Intent();
					notifier.setAction(Podcast30273_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
					notifier.addCategory(Intent.CATEGORY_DEFAULT);
					notifier.putExtra(Podcast30273_PlaylistManager.EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(notifier);
					return;
				} 
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Keeps the status in memory and in shared preferences. commit writes synchronously, so
	 * readStatus in other components sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(Podcast30273_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status, so callers must call setStatus first. A null filename or playlist
	 * id is left out of the intent. Local broadcasts stay inside this app's process.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(Podcast30273_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Podcast30273_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(Podcast30273_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(Podcast30273_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Retrieve the stored playlist manager status
	 * @param context The context used to read the stored status
	 * @return The stored status, or UNKNOWN if no status has been stored
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(Podcast30273_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				// The stored name must match a PlaylistStatus constant, since valueOf throws
				// IllegalArgumentException otherwise.
				status = PlaylistStatus.valueOf(statusString);
			}
		}
		return status;
	}
	
	/**
	 * Reads the persisted status, which stays at the last value written until the next setStatus
	 * call.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Get the action prefix, which is included for services that want to 
	 * include their own intent filters in the manifest file rather than
	 * declare it in code
	 * @return The action prefix string
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Set the current playlist to the one specified.
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Get the current playlist
	 * @return The current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
}
