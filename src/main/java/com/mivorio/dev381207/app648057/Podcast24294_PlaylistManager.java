/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and stores each step's PlaylistStatus in shared preferences so that the static helpers such as
 * getStatus and isLoadingOrExpanding can read it from other components. A load reads an archived
 * file through Playlist.PlaylistLoader, may reject it by age, and puts the result in the static
 * currentPlaylist. An expand builds a new playlist from currentPlaylist plus four string-array
 * resources and can then save it, so expand and save need an earlier load or a call to
 * setCurrentPlaylist. Each outcome is sent as a local broadcast carrying the filename, playlist id
 * or status. A cancel intent is caught in onStartCommand on the main thread and sets volatile
 * flags that the worker checks.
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
 * An {@link IntentService} subclass for managing playlist operations.
 */
public class Podcast24294_PlaylistManager extends IntentService {
	/**
	 * Broadcast action sent by {@link Podcast24294_PlaylistManager} when it loads an archived playlist file.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev381207.app648057.Podcast24294.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/**
	 * Broadcast action sent by {@link Podcast24294_PlaylistManager} when it expands an archived playlist file.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev381207.app648057.Podcast24294.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * Broadcast action sent by {@link Podcast24294_PlaylistManager} when it fails to load a playlist file.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev381207.app648057.Podcast24294.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * Broadcast action sent by {@link Podcast24294_PlaylistManager} when it saves out an expanded playlist.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev381207.app648057.Podcast24294.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Every action string begins with getActionPrefix(), which is STATE_PREFIX plus a dot; the
	 * EXTRA_ keys do not, because they lack the Podcast24294 segment.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev381207.app648057.Podcast24294.PlaylistManager.action.LOAD";
	/**
	 * This action is acted on in onStartCommand before it is queued, so it can interrupt a request
	 * that is already running.
	 */
	private static final String ACTION_CANCEL = "com.mivorio.dev381207.app648057.Podcast24294.PlaylistManager.action.CANCEL";
	
	/**
	 * Broadcast action sent by {@link Podcast24294_PlaylistManager} when it is in a particular {@link PlaylistStatus}.
	 */
	public static final String BROADCAST_ERROR = "com.mivorio.dev381207.app648057.Podcast24294.PlaylistManager.broadcast.ERROR";
	private static final String ACTION_EXPAND = "com.mivorio.dev381207.app648057.Podcast24294.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev381207.app648057.Podcast24294.PlaylistManager.action.SAVE";
	/**
	 * Extra parameter for a filename to use when loading or saving a playlist.
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev381207.app648057.PlaylistManager.extra.FILENAME";
	/**
	 * Extra parameter for the id of the playlist created when loading or expanding a playlist.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev381207.app648057.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Extra parameter for the {@link Podcast24294_PlaylistManager} status.
	 */
	public static final String EXTRA_STATUS = "com.mivorio.dev381207.app648057.PlaylistManager.extra.STATUS";
	/**
	 * A value of 0 or less turns off the age check in loadPlaylist; when the extra is missing,
	 * onHandleIntent uses one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev381207.app648057.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * The resource ids read with getStringArray during expansion; when an extra is missing,
	 * onHandleIntent reads 0.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev381207.app648057.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev381207.app648057.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev381207.app648057.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev381207.app648057.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * onHandleIntent ignores this flag when the filename is the empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev381207.app648057.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Static, so it outlives any one service instance. A load or an expand writes it, and an
	 * expand or a save reads it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Names the SharedPreferences file that holds the persisted status.
	 */
	private static final String STATE_PREFIX = "com.mivorio.dev381207.app648057.Podcast24294.PlaylistManager";

	private static final String STATE_STATUS = "STATUS";
	
	/**
	 * These are volatile because onStartCommand and onDestroy read them on the main thread while
	 * the worker thread replaces them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	
	/**
	 * An in-memory copy of the persisted status; broadcastError sends this value, so setStatus
	 * must run before it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Nothing shown ever resets this once it is set, so every later load or expand handled by this
	 * instance reports cancellation.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;

	public Podcast24294_PlaylistManager() {
		super("Podcast24294_PlaylistManager");
	}

	/**
	 * Creates an intent to load an archive file.
	 * @param context A context that can be used by the intent.
	 * @param filename The file name of an archived playlist.
	 * @return An intent that can be passed to {@link Context#startService}.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast24294_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Passing 0L stops onHandleIntent from applying its one-day default.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		// Don't check age for archives
		
		return intent;
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the load, so age is measured from when the request
				// started.
				long then = System.currentTimeMillis();
				loader.load(this, filename);
				// When the loader reports cancellation or failure, no status is set here and null
				// is returned; handleActionLoad decides what to broadcast.
				if (!(loader.isCancelled() || loader.isFailed())) {
					if (maxAgeMillis > 0) {
						// Example: with maxAgeMillis 86400000, then 1000000000 and a timestamp of
						// 900000000, age is 100000000, which is more than a day, so the file is
						// STALE. A timestamp in the future gives a negative age and is treated the
						// same way.
						long age = then - loader.timestamp;
						if ((age < 0) || (age > maxAgeMillis)) {
							setStatus(PlaylistStatus.STALE);
							// Returns null without notifying AudioService, so handleActionLoad
							// sends BROADCAST_PLAYLIST_NOT_LOADED.
							return playlist;
						}
					}
					playlist = loader.getPlaylist(this);
					PlaylistStatus loadedStatus = PlaylistStatus.FRESH;
					setStatus(loadedStatus);
					// AudioService is told before handleActionLoad checks for cancellation and
					// sends its broadcast.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it has to be caught first
				// to get its own status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// The persisted value lets callers see the last state even while the service is not
		// running.
		SharedPreferences settings = contextWrapper.getSharedPreferences(STATE_PREFIX, Context.MODE_PRIVATE);

		if ((settings != null) && (settings.contains(STATE_STATUS))) {
			status = PlaylistStatus.valueOf(settings.getString(STATE_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	/**
	 * @return The prefix used for the actions and broadcasts of this class.
	 */
	public static String getActionPrefix() {
		return STATE_PREFIX + ".";
	}
	
	/**
	 * Sets the playlist that a later expand or save will work on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Invalid input records ERROR_SAVING and broadcasts an error that has no playlist id.
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// A loader that wraps the given playlist does the writing. Because it replaces the field,
		// onDestroy checks status and not the loader's role.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		
		try {
			loader.save(this, filename);
			
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcastIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		// commit() writes synchronously, so the new status is persisted before this method
		// returns.
		SharedPreferences settings = getSharedPreferences(STATE_PREFIX, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(STATE_STATUS, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast carries whatever status was set last.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Broadcasts stay inside the app process; every send below depends on this field, so it
		// must be set before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save is never cut off when the service is destroyed; only a load still running or
		// pending is marked cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread, so a cancel reaches a loader or expander while the worker
		// is still busy with it.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			
			stopSelf();
		}
		
		// The cancel intent is still queued, and onHandleIntent ignores it when it arrives.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// The status is persisted before the work starts, so isLoadingOrExpanding is true
				// for the whole load.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				handleActionLoad(filename, maxAgeMillis);
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing filename is null and passes this check, which leads savePlaylist to
				// record ERROR_SAVING after expansion.
				boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				// Expansion starts from the static currentPlaylist, not from anything carried in
				// the intent.
				handleActionExpand(currentPlaylist, filesResId, titlesResId, descriptionsResId, trackTypesResId, filename, saveAfterExpanding);
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				handleActionSave(filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}		
	}

	private void handleActionSave(String filename) {
		savePlaylist(currentPlaylist, filename);
	}

	/**
	 * Expands and optionally saves out the current playlist.
	 * @param playlist The original archived playlist that created the current playlist
	 */
	private void handleActionExpand(Playlist playlist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId, String filename, boolean saveAfterExpanding) {
		if (playlist == null) {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
			return;
		}

		// The id is kept so that error broadcasts still identify the source playlist.
		String playlistId = playlist.id;
		Playlist expandedPlaylist = null;
		
		Resources resources = null;
		if (cancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlist.id);			
		} else {
			resources = getResources();
			if (playlist != null) {
				if (resources != null) {
					// The builder takes the id and title, and the remaining metadata is copied
					// from the source playlist below.
					expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
					if (expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] tracktypes = resources.getStringArray(trackTypesResId);
						expander.author = playlist.author;
						expander.link = playlist.link;
						expander.description = playlist.description;
						expander.imageUrl = playlist.imageUrl;
							
						// The four arrays are read from resources and handed to the builder
						// together.
						expandedPlaylist = expander.addTracks(files, titles, descriptions, tracktypes).build();
					}
				}
			}
		}
		// Cancellation is checked after building, because onStartCommand may cancel the expander
		// while addTracks is running.
		if ((expander != null) && expander.isCancelled()) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlistId);			
		} else if (expandedPlaylist != null) {
			setStatus(PlaylistStatus.EXPANDED);
			AudioService.onPlaylistExpanded(expandedPlaylist);

			if (expandedPlaylist != null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				
				// currentPlaylist is replaced before the broadcast, so receivers that call
				// getCurrentPlaylist see the expanded playlist.
				currentPlaylist = expandedPlaylist;
				
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
			
			// The save runs after the EXPANDED broadcast, so the status then moves to SAVED or
			// ERROR_SAVING.
			if (saveAfterExpanding) {
				savePlaylist(expandedPlaylist, filename);
			}
				
		} else {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, playlistId);
		}
	}

	/**
	 * Handle action LOAD in the provided background thread with the provided
	 * parameters.
	 */
	private void handleActionLoad(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		// A null or empty filename fails at once with ERROR_LOADING.
		if ((filename != null) && !"".equals(filename)) {
			playlist = loadPlaylist(filename, maxAgeMillis);
		} else {
			setStatus(PlaylistStatus.ERROR_LOADING);
			broadcastError(filename, null);
			return;
		}
		
		// This also catches a cancel that arrived while the load was running, and it comes before
		// the playlist is published.
		if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
			setStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(filename, null);
			return;
		}
		
		if (playlist != null) {
			if (playlist != null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				
				// currentPlaylist is set before the broadcast goes out.
				currentPlaylist = playlist;
				
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		} else {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The status here can be STALE, NOT_FOUND or ERROR_LOADING. It stays LOADING when the
			// loader failed without throwing.
			broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}
	
}
