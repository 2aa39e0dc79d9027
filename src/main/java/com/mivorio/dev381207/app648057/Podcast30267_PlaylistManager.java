/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to in-process listeners through local broadcasts. A load reads a saved
 * playlist, checks its age and, on success, makes it the shared static current playlist. An expand
 * builds a larger playlist from that current playlist plus tracks taken from four string-array
 * resources, then can save the result right away. Each step writes its status to shared
 * preferences so other components can query progress through the static helpers. A cancel intent
 * is handled on the main thread before queueing, and sets flags that the worker checks once
 * loading or building returns.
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

public class Podcast30267_PlaylistManager extends IntentService {

	/**
	 * Request actions; CANCEL is acted on in onStartCommand, while the other three are handled in
	 * onHandleIntent.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev381207.app648057.Podcast30267.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev381207.app648057.Podcast30267.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev381207.app648057.Podcast30267.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev381207.app648057.Podcast30267.PlaylistManager.action.CANCEL";

	/**
	 * Results go out through LocalBroadcastManager, so only receivers in this process see them.
	 */
	private static final String BROADCAST_ERROR = "com.mivorio.dev381207.app648057.Podcast30267.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev381207.app648057.Podcast30267.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev381207.app648057.Podcast30267.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev381207.app648057.Podcast30267.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev381207.app648057.Podcast30267.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Extra keys lack the "Podcast30267." segment used by the action and broadcast names, so
	 * getActionPrefix does not match them.
	 */
	private static final String EXTRA_STATUS = "com.mivorio.dev381207.app648057.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = "com.mivorio.dev381207.app648057.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev381207.app648057.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev381207.app648057.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev381207.app648057.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev381207.app648057.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev381207.app648057.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev381207.app648057.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev381207.app648057.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, which fits in int arithmetic before widening
	 * to long.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

	private static final String PREFS_NAME = "com.mivorio.dev381207.app648057.Podcast30267.PlaylistManager";

	private static final String PREFS_KEY_STATUS = "STATUS";

	/**
	 * Volatile because the worker thread writes it and the main thread reads it in onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set on the main thread by a cancel intent and read by the worker; nothing in this class sets
	 * it back to false.
	 */
	private volatile boolean cancelled;

	/**
	 * Static so it outlives a single service instance; load, expand, save and setCurrentPlaylist
	 * all share it.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Replaced on every load and every save, so it always refers to the most recent file
	 * operation.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistBuilder expander;

	public Podcast30267_PlaylistManager()
	{
		super("Podcast30267_PlaylistManager");
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev381207.app648057.Podcast30267.PlaylistManager.";
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast in onHandleIntent relies on this being set before the first intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(Podcast30267_PlaylistManager.this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches a load or
		// expand that is already running; the cancel intent is still passed to super and queued,
		// but no branch in onHandleIntent matches it.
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
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is not cancelled, so a write in progress is left to finish.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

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
				// Written before any work so isLoadingOrExpanding reports true while the file is
				// read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to one day when the extra is absent; createLoadIntent sends 0, which
				// accepts any age.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation is checked before the result is used, so a cancelled load reports
				// CANCELLED_LOADING even if a playlist came back.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);			
					}			
				}
				else
				{
					// EXTRA_STATUS tells receivers why nothing loaded, such as STALE or NOT_FOUND
					// as set in loadPlaylist.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding needs a current playlist from an earlier load or from
				// setCurrentPlaylist.
				final Playlist rootPlaylist = currentPlaylist;
				if (rootPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else 
				{
					final String rootPlaylistId = rootPlaylist.id;
					// Each resource id defaults to 0 when its extra is absent.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveToFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs both the flag and a filename that is not empty; a missing
					// filename is null, which passes this test, so savePlaylist then broadcasts
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(saveToFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, rootPlaylistId);
					}
					else if (rootPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// The builder starts from the root playlist's id, title and metadata,
							// then adds tracks from four arrays read together as parallel lists.
							expander = new Playlist.PlaylistBuilder(rootPlaylist.id, rootPlaylist.title);
							if (expander != null) {
								String[] filesArray = res.getStringArray(filesResId);
								String[] titlesArray = res.getStringArray(titlesResId);
								String[] descriptionsArray = res.getStringArray(descriptionsResId);
								String[] trackTypesArray = res.getStringArray(trackTypesResId);								
								expander.description = rootPlaylist.description;
								expander.link = rootPlaylist.link;
								expander.author = rootPlaylist.author;
								expander.imageUrl = rootPlaylist.imageUrl;
								expandedPlaylist = expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
							}
						}
					}
					// Checked before the null result, so a cancelled build reports
					// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, rootPlaylistId);
						return;
					}
					if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, rootPlaylistId);
					}
					else
					{
						setStatus(PlaylistStatus.EXPANDED);						
						// AudioService is told before the broadcast goes out and before
						// currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);		
						}
						
						// The save runs on the same worker thread, so status moves from EXPANDED
						// to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, saveToFilename);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever the current playlist is; if there is none, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String saveToFilename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, saveToFilename);
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so the time spent reading the file does not count toward
				// the playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// Returns null without changing status, so a failed load leaves it at LOADING.
				if (loader.isCancelled() || loader.isFailed()) {
					return playlist;
				}
				// A max age of zero or less accepts a playlist of any age
				long playlistAgeMillisecs = now - loader.timestamp;
				// With maxAge 86,400,000 and a timestamp two hours old, the age is 7,200,000, so
				// the playlist is FRESH; a timestamp in the future gives a negative age and is
				// STALE unless maxAge is 0 or less.
				if (maxAgeMillisecs <= 0 || (playlistAgeMillisecs >= 0 && playlistAgeMillisecs <= maxAgeMillisecs)) {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);	
					AudioService.onPlaylistLoaded(playlist);
				}
				else {
					setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String saveFilename) {
		if (playlist != null) {
			if (saveFilename != null && !"".equals(saveFilename)) {
				setStatus(PlaylistStatus.SAVING);
				// Storing the save loader in the field makes it the one onDestroy sees while
				// status is SAVING.
				loader = new Playlist.PlaylistLoader(playlist);
				if (loader == null) {
					return;
				}
				try {
					loader.save(this, saveFilename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, saveFilename);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached when the playlist is null, the filename is null or empty, or the write threw
		// IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(saveFilename, null);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name is always sent, while filename and playlist id are added only when not
		// null.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_KEY_STATUS, newStatus.name());
				// commit writes synchronously, so the new status is stored by the time this
				// returns and getStatus can read it.
				editor.commit();
			}
		}
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Max age 0 makes loadPlaylist accept the saved playlist no matter how old it is.
	 */
	static Intent createLoadIntent(Context packageContext, String playlistFilename) {
		return new Intent(
				ACTION_LOAD, 
				null,
				packageContext, 
				Podcast30267_PlaylistManager.class)
		.putExtra(EXTRA_FILENAME, playlistFilename)
		.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	}

	/**
	 * Gives UNKNOWN when no status has ever been stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * True while a request is in progress that will replace the current playlist.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * True while a request is in progress that may write a playlist file.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

}
