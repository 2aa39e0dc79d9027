/*
 * Runs playlist work on an IntentService worker thread: loading a playlist file, expanding the
 * current playlist with tracks from four string-array resources, and saving a playlist to a file.
 * Callers send ACTION_LOAD, ACTION_EXPAND or ACTION_SAVE intents, and each handler records its
 * progress through setStatus, which keeps the status in a field and in shared preferences so the
 * static helpers can read it from any context. Results go out as local broadcasts, either a
 * success action or BROADCAST_ERROR carrying the status name. The loaded or expanded playlist is
 * held in the static currentPlaylist, which expand and save read, so a load or setCurrentPlaylist
 * has to come first. ACTION_CANCEL is acted on in onStartCommand, ahead of the queue.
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

public class Podcast30264_PlaylistManager extends IntentService {
	public final static String PREFS_NAME = "com.mivorio.dev381207.app648057.Podcast30264.PlaylistManager";
	private final static String STATUS_PREF_NAME = "STATUS";
    public static final String ACTION_LOAD = "com.mivorio.dev381207.app648057.Podcast30264.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev381207.app648057.Podcast30264.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev381207.app648057.Podcast30264.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev381207.app648057.Podcast30264.PlaylistManager.action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev381207.app648057.Podcast30264.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev381207.app648057.Podcast30264.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev381207.app648057.Podcast30264.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev381207.app648057.Podcast30264.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev381207.app648057.Podcast30264.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.mivorio.dev381207.app648057.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev381207.app648057.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev381207.app648057.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev381207.app648057.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev381207.app648057.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RESID = "com.mivorio.dev381207.app648057.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RESID = "com.mivorio.dev381207.app648057.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RESID = "com.mivorio.dev381207.app648057.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RESID = "com.mivorio.dev381207.app648057.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * 86,400,000 ms, the maximum age used when a load intent carries no max-age extra.
	 */
	private static final long DAY_IN_MILLISECS = 24*60*60*1000;
	
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Static, so it outlives a single service instance and is shared with callers through
	 * setCurrentPlaylist and getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onHandleIntent writes these fields on the worker thread while
	 * onStartCommand and onDestroy read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistBuilder builder;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Only ever set to true, in onStartCommand, so it stays set for the rest of this instance's
	 * life.
	 */
	private volatile boolean cancelled;

	public Podcast30264_PlaylistManager() {
		super("Podcast30264_PlaylistManager");		
	}

	static Intent createLoadIntent(Context context, String fileName) {
    	Intent intent = new Intent(ACTION_LOAD, null, context,
				Podcast30264_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 turns off the staleness check in loadPlaylist, so the file is accepted
		// however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null on every failure path, leaving the reason in status; only a loaded, fresh
	 * playlist is returned and handed to AudioService.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return playlist;
		try {
			// The time is taken before loading, so the age is measured from when the request
			// started.
			long t = System.currentTimeMillis();
			loader.load(this, fileName);
			if (loader.isCancelled() || loader.isFailed()) 
				return playlist;
			long ageMillisecs = t - loader.timestamp;
			// Example: saved two days ago with a one-day limit gives 172,800,000 > 86,400,000, so
			// STALE; a timestamp in the future gives a negative age and is also STALE.
			if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		}
		catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} 
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
	    PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PREF_NAME)) {
			String s = prefs.getString(STATUS_PREF_NAME, PlaylistStatus.UNKNOWN.name());
			// A stored string that matches no PlaylistStatus constant makes valueOf throw
			// IllegalArgumentException.
			status = PlaylistStatus.valueOf(s);
		}
		return status;
	}

	public static String getPrefix() {
		return "com.mivorio.dev381207.app648057.Podcast30264.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the persisted status rather than a field, so callers need no reference to the running
	 * service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		boolean expanding = false;
	    PlaylistStatus status = getStatus(context);
		expanding = status == PlaylistStatus.EXPANDING;
		return expanding;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean loadingOrExpanding = false;
	    PlaylistStatus status = getStatus(context);
		loadingOrExpanding = 
				status == PlaylistStatus.LOADING || 
				status == PlaylistStatus.EXPANDING;
		return loadingOrExpanding;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean savingOrExpanding = false;
	    PlaylistStatus status = getStatus(context);
		savingOrExpanding = 
				status == PlaylistStatus.SAVING || 
				status == PlaylistStatus.EXPANDING;
		return savingOrExpanding;
	}
	
	/**
	 * A null playlist or a null or empty file name reports ERROR_SAVING with an error broadcast
	 * and writes nothing.
	 */
	private void savePlaylistTo(
			Playlist playlist, 
			String fileName) {
		
	    if (playlist == null 
	    		|| fileName == null
	    		|| "".equals(fileName)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(fileName, null);
    		return;
    	}
    		
		setStatus(PlaylistStatus.SAVING);
		// Saving goes through a PlaylistLoader built around the playlist, and the field is
		// replaced so onDestroy sees this loader.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;
		try {
			// keeps the IOException handler valid even if save declares no checked exception
			if (false) {
				throw (IOException) null;
			}
			loader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, fileName);
			localBroadcastManager.sendBroadcast(intent);
		} 
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMilliseconds = 
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DAY_IN_MILLISECS);
		    if (fileName == null || "".equals(fileName)) {
	    		setStatus(PlaylistStatus.ERROR_LOADING);
	    		broadcastError(fileName, null);
	    		return;
		    }

			Playlist playlist = loadPlaylist(fileName, maxAgeMilliseconds);
			// Cancellation is checked first, so a cancel during loading reports CANCELLED_LOADING
			// even if a playlist came back.
			if (cancelled 
					|| (loader != null && loader.isCancelled()) 
					|| (builder != null && builder.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
			}
			else if (playlist != null) {
				if (playlist == null) return;
				Intent localIntent = new Intent();
				localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = playlist;
				localIntent.putExtra(EXTRA_FILENAME, fileName);
				localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				localBroadcastManager.sendBroadcast(localIntent);
			}
			else {
				Intent localIntent = new Intent();
				localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries the status left by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING, or
				// still LOADING when the loader failed or was cancelled without an exception.
				localIntent.putExtra(EXTRA_STATUS, status.name());
				localIntent.putExtra(EXTRA_FILENAME, fileName);
				localBroadcastManager.sendBroadcast(localIntent);
			}
			return;
		}
		if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Takes a snapshot of the static so a concurrent setCurrentPlaylist cannot change it
			// partway through.
			final Playlist currentList = currentPlaylist;
	    	if (currentList == null) {
	    		setStatus(PlaylistStatus.ERROR_EXPANDING);
	    		broadcastError(null, null);
	    		return;
	    	}
	    	String playlistIdString = currentList.id;
			Playlist playlist = null;
			// All four array resource ids must be supplied; the default 0 names no resource, and
			// getStringArray throws Resources.NotFoundException for it.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RESID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID,
					0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// Example: flag true with a null file name gives true here, and savePlaylistTo then
			// reports ERROR_SAVING.
			boolean saveAfterExpanding = 
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) 
					&& !"".equals(fileName);
			if (cancelled) {
	    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    		broadcastError(null, currentList.id);
	    		playlist = null;
			}
			else {
				Resources res = getResources();
				if (res == null) {
		    		playlist = null;
				}
				else {		
		    		// The builder starts from the current playlist's id and title and copies its
		    		// author, image, description and link, so only the tracks change.
		    		builder = new Playlist.PlaylistBuilder(currentList.id, currentList.title);
		    		if (builder != null) {
		    			String[] files = res.getStringArray(filesResId);
		    			String[] titles = res.getStringArray(titlesResId);
		    			String[] shortDescriptions = res.getStringArray(descriptionsResId);
		    			String[] trackTypes = res.getStringArray(trackTypesResId);
		    			builder.author = currentList.author;
		    			builder.imageUrl = currentList.imageUrl;
		    			builder.description = currentList.description;
		    			builder.link = currentList.link;
		    			playlist = builder 
		    		    		.addTracks(files, titles,
		    		    		   shortDescriptions,
		    		    		   trackTypes).build();
		    		}
		    		else {
		    			playlist = null;
		    		}
				}
			}
	    	// A builder cancelled from the main thread during addTracks or build reports
	    	// CANCELLED_EXPANDING instead of publishing a partial result.
	    	if (builder != null && builder.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    		broadcastError(null, playlistIdString);
	    		return;
	    	}
	    	if (playlist != null) {
	    		setStatus(PlaylistStatus.EXPANDED);
	    		AudioService.onPlaylistExpanded(playlist);
				if (playlist == null) return;
				Intent localIntent = new Intent();
				localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The expanded playlist replaces the current one before the broadcast and before
				// any save, so receivers and the save see the new list.
				currentPlaylist = playlist;
				localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				localBroadcastManager.sendBroadcast(localIntent);
		    	if (saveAfterExpanding) {
		    		savePlaylistTo(playlist, fileName);
		    	}
	    	}
	    	else {
	    		setStatus(PlaylistStatus.ERROR_EXPANDING);
	    		broadcastError(null, playlistIdString);
	    	}
			return;
		}
		if (ACTION_SAVE.equals(action)) {
			// Saves whatever currentPlaylist holds; when it is null, savePlaylistTo reports
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
	    	Playlist playlist = currentPlaylist;
	    	String fileName = intent.getStringExtra(EXTRA_FILENAME);
	    	savePlaylistTo(playlist, fileName);
			return;
		}
		// Cancellation already took effect in onStartCommand; reaching the queue needs no further
		// work.
		if (ACTION_CANCEL.equals(action)) {
			return;
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true; 
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels whatever is still
				// running.
				stopSelf();
			}
		}
	    return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is left alone while SAVING, so a save in progress is not cut short when the
		// service stops.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (builder != null && (builder.isRunning() || builder.isPending())) {
			builder.cancel();
		}
		super.onDestroy();
	}

    /**
     * The field is set first for broadcastError; commit writes synchronously, so getStatus in
     * other components sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	this.status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs == null) return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor != null) {
			editor.putString(STATUS_PREF_NAME, newStatus.name());
			editor.commit();
		}
    }

    /**
     * The status name lets receivers tell which failure happened; file name and playlist id are
     * added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

}
