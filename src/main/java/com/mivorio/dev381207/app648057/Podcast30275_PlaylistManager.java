/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Progress is written both to the status field and
 * to shared preferences, so the static helpers can check it from outside the service. The static
 * current playlist carries results between requests: a load or expand replaces it, and expand and
 * save read it, so an expand needs an earlier load or a call to setCurrentPlaylist. Cancel
 * requests are handled in onStartCommand on the main thread. Cancelling flips flags that the
 * worker checks between steps.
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

public class Podcast30275_PlaylistManager extends IntentService
{
	/**
	 * Holds the last value passed to setStatus. It is volatile because onStartCommand and
	 * onDestroy read it on the main thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the job currently running in the loader and builder fields, so the main thread can
	 * mark it cancelled while the worker is inside load, save or build.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set to true only by a cancel intent, and never set back to false here. Load and expand read
	 * it after their main work.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives one service instance within the process. It is replaced after a
	 * successful load or expand and read by save and expand.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Sets the maximum age to 0, which turns off the staleness test in loadPlaylist, so a saved
	 * playlist with any timestamp is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast30275_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null on cancel, loader failure, staleness, a missing file or an IO error. On cancel
	 * or loader failure the status stays LOADING; each other case sets its own status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				long startTimeMilliSecs = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.isFailed())
					return playlist;
				// Age is measured from the moment before loading began, so time spent loading is
				// not counted. For example, with a maximum of 86400000 and a playlist saved
				// 90000000 ms before the start, the age is 90000000, which is above the maximum,
				// so the result is STALE and null is returned.
				long ageMilliSecs = startTimeMilliSecs - loader.timestamp;
				// the saved playlist is too old (or from the future)
				if (maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs))
				{
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				// AudioService receives the playlist before onHandleIntent sends its loaded
				// broadcast.
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the persisted status so that code without access to the service instance can check
	 * progress. Returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctxWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// get the shared prefs and read the value
		final SharedPreferences prefs = ctxWrapper.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	public static String getPreferenceKeyPrefix()
	{
		return "com.mivorio.dev381207.app648057.Podcast30275.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist, a null filename or an empty filename skips the save entirely and falls
		// through to the ERROR_SAVING path below.
		boolean okToSave = (playlist != null && filename != null && !"".equals(filename));
		boolean saveSucceeded = false;
		if (okToSave)
		{
			setStatus(PlaylistStatus.SAVING);
			// The loader field is replaced with a loader wrapping this playlist. While the status
			// is SAVING, onDestroy leaves this loader alone.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					saveSucceeded = true;
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
					broadcastIntent.addCategory(CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}

			}
			else
				return;
		}
		// Reached both when the input was rejected and when save threw an IOException. Both cases
		// get the same error broadcast carrying the filename.
		if (!saveSucceeded)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so readStatus on any thread sees the new value once this
	 * returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Puts the current status name in the broadcast so receivers can tell which step failed. The
	 * filename and id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	public Podcast30275_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Podcast30275_PlaylistManager");
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper ctxWrapper)
	{
		return (readStatus(ctxWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Counts EXPANDING as loading too, so callers treat an expand as part of loading.
	 */
	static boolean isLoading(ContextWrapper ctxWrapper)
	{
		PlaylistStatus status = readStatus(ctxWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctxWrapper)
	{
		PlaylistStatus status = readStatus(ctxWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Created before any intent is handled. Every broadcast in this class goes through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// An unfinished loader is marked cancelled unless a save is in progress, so a save is not
		// cut off when the service is destroyed.
		if (status != PlaylistStatus.SAVING && loader != null)
		{
			if (loader.isPending() || loader.isRunning())
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
				// loadPlaylist returns null both for a cancel and for other failures, so this
				// check picks out cancellation and reports it as CANCELLED_LOADING.
				if (cancelled || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				final Playlist pl = playlist;

				// if there is no playlist we are in trouble...
				if (pl == null)
				{
					// Status here is STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist, or
					// still LOADING if the loader reported failure.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				}

				// finally, we can send a broadcast to inform the app
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
				broadcastIntent.addCategory(CATEGORY_DEFAULT);
				// Set before the broadcast is sent, so a receiver calling getCurrentPlaylist gets
				// the newly loaded playlist.
				currentPlaylist = pl;
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// The four string-array resources must be present. Each missing extra defaults to
				// resource id 0.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns off saving. A null filename still allows it, and
				// savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING, false));

				Playlist expandedList = null;
				String[] files = null;
				String[] titles = null;
				String[] descriptions = null;
				String[] trackTypesStr = null;

				if (cancelled)
				{
					// user cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
				}
				else if (playlist != null)
				{
					Resources resources = getResources();
					if (resources != null)
					{
						// The builder takes the id and title, then copies the author, image URL,
						// description and link from the current playlist. Tracks are built from
						// the four parallel resource arrays.
						expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
						if (expander != null)
						{
							files = resources.getStringArray(filesResId);
							titles = resources.getStringArray(titlesResId);
							descriptions = resources.getStringArray(descriptionsResId);
							trackTypesStr = resources.getStringArray(trackTypesResId);
							expander.author = playlist.author;
							expander.imageUrl = playlist.imageUrl;
							expander.description = playlist.description;
							expander.link = playlist.link;
							expandedList = expander.addTracks(files, titles, descriptions, trackTypesStr).build();
						}
					}
				}

				// A cancel from onStartCommand can reach the builder during addTracks or build, so
				// the result is checked for cancellation before it is used.
				if (expander != null && expander.isCancelled())
				{
					// user cancelled, let's leave now
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}

				if (expandedList != null)
				{
					// The order is: set the status, notify AudioService, replace the current
					// playlist, broadcast, then optionally save to the filename given in the
					// intent.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedList);
					if (expandedList != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(CATEGORY_DEFAULT);
						currentPlaylist = expandedList;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedList.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					if (saveAfterExpanding)
					{
						savePlaylist(expandedList, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlist.id);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Saves the playlist left by the last load or expand. savePlaylist sets SAVING
				// again and reports the outcome.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * IntentService queues intents behind the one being handled. Intercepting cancel here, on the
	 * main thread, lets it reach a job that is already running instead of waiting in the queue.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Preferences file shared by setStatus and readStatus. The status is stored under the key
	 * STATUS.
	 */
	final static String SHARED_PREFS_NAME = "com.mivorio.dev381207.app648057.Podcast30275.PlaylistManager";
	final static String ACTION_LOAD = "com.mivorio.dev381207.app648057.Podcast30275.PlaylistManager.action.LOAD";
	final static String ACTION_SAVE = "com.mivorio.dev381207.app648057.Podcast30275.PlaylistManager.action.SAVE";
	final static String ACTION_EXPAND = "com.mivorio.dev381207.app648057.Podcast30275.PlaylistManager.action.EXPAND";
	final static String ACTION_CANCEL = "com.mivorio.dev381207.app648057.Podcast30275.PlaylistManager.action.CANCEL";
	final static String ACTION_PLAYLIST_LOADED = "com.mivorio.dev381207.app648057.Podcast30275.PlaylistManager.broadcast.PLAYLIST_LOADED";
	final static String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev381207.app648057.Podcast30275.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	final static String ACTION_PLAYLIST_SAVED = "com.mivorio.dev381207.app648057.Podcast30275.PlaylistManager.broadcast.PLAYLIST_SAVED";
	final static String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev381207.app648057.Podcast30275.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	final static String ACTION_ERROR = "com.mivorio.dev381207.app648057.Podcast30275.PlaylistManager.broadcast.ERROR";
	/**
	 * Extra keys use a prefix without the Podcast30275 segment that the action names carry.
	 * Senders must use these constants exactly.
	 */
	final static String EXTRA_FILENAME = "com.mivorio.dev381207.app648057.PlaylistManager.extra.FILENAME";
	final static String EXTRA_STATUS = "com.mivorio.dev381207.app648057.PlaylistManager.extra.STATUS";
	final static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev381207.app648057.PlaylistManager.extra.MAX_AGE_MILLISECS";
	final static String EXTRA_FILES_RES_ID = "com.mivorio.dev381207.app648057.PlaylistManager.extra.FILES_RES_ID";
	final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev381207.app648057.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev381207.app648057.PlaylistManager.extra.TITLES_RES_ID";
	final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev381207.app648057.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev381207.app648057.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev381207.app648057.PlaylistManager.extra.PLAYLIST_ID";
	final static String CATEGORY_DEFAULT = "android.intent.category.DEFAULT";
}
